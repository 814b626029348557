/*
 * Holds only public string constants that name the keys under which event item values are
 * recorded. Callers use these constants instead of literals so that each key is spelled in one
 * place. What ends up in a record is each constant's text, not its name, and two constants in this
 * class resolve to the same text.
 */
package com.talvato.android.quinoa.lib.events;

/**
 * Fields used to record event items.
 *
 *
 */
public final class EventItemFields {
	public static final String REMOTELY_ENABLED_FEATURES = "remotely_enabled_features";
	public static final String LOCATION = "location";
	public static final String FIRE_TIME_MS = "fire_time_ms";
	public static final String STEPS = "steps";
	public static final String SENSOR_TIME = "sensor_time";
	public static final String MSG = "msg";
	public static final String STATE = "state";
	/**
	 * Writes under "method", a different key from METHOD_NAME below, so values stored under one
	 * are not found by looking up the other.
	 */
	public static final String METHOD = "method";
	public static final String OBFUSCATED = "obfuscated";
    public static final String SOURCE = "source";
	public static final String CORRELATION_ID = "correlation_id";
	public static final String REASON = "reason";
	public static final String COUNTRY_NAME = "country_name";
	public static final String COUNTRY_CODE = "country_code";
	public static final String ADDRESS = "address";
	public static final String ACCURACY = "accuracy";
	public static final String SPEED = "speed";
	public static final String ALTITUDE = "altitude";
	/**
	 * The stored key is the short text "vacc", not the constant's name, so anyone reading recorded
	 * data must search for that text.
	 */
	public static final String VERTICAL_ACCURACY = "vacc";
	public static final String BEARING = "bearing";
	public static final String PREMISE = "premise";
	public static final String THOROUGHFARE = "thoroughfare";
	public static final String SUB_THOROUGHFARE = "sub_thoroughfare";
	public static final String SUB_ADMIN_AREA = "sub_admin_area";
	public static final String CITY = "city";
	public static final String POSTAL_CODE = "postal_code";
	public static final String SUB_LOCALITY = "sub_locality";
	public static final String STAGE = "stage";
	public static final String MEMORY_CLASS = "memory_class";
	public static final String MAX_MEMORY = "max_memory";
	public static final String MEMORY_LEVEL = "memory_level";
	/**
	 * Writes under "class", which is separate from the "class_name" key of CLASS_NAME below, so
	 * the two constants can hold different values in one record.
	 */
	public static final String CLASS = "class";
	public static final String ERROR_MESSAGE = "error_message";
	public static final String COMPONENT = "component";
	public static final String FEATURE_NAME = "feature_name";
	public static final String AGE = "age";
	public static final String GENDER = "gender";
	public static final String ETHNICITY = "ethnicity";
	public static final String MARITAL_STATUS = "marital_status";
	public static final String INCOME = "income";
	public static final String BIRTH_YEAR = "birth_year";
	public static final String ASKED_BY = "asked_by";
	public static final String PARENT_CORRELATION_ID = "parent_correlation_id";
	public static final String TRAVELING_NOTIFICATION = "traveling_notification";
	public static final String DISTANCE = "distance";
	public static final String VISIT_ID = "visit_id";

	//sensors
	public static final String AIR_TEMPERATURE_C = "air_temperature_c";
	public static final String HUMIDITY_PERCENT = "humidity_percent";
	public static final String PRESSURE = "pressure";
	public static final String ILLUMINANCE = "illuminance";
	public static final String MAXIMUM_RANGE = "maximum_range";

	/**
	 * CLASS_NAME and METHOD_NAME pair with CLASS and METHOD above but use their own keys, so
	 * choose the pair that matches what the reader of the data expects.
	 */
	public static final String CLASS_NAME = "class_name";
	public static final String METHOD_NAME = "method_name";
	public static final String SSID = "ssid";
	public static final String BSSID = "bssid";
	public static final String DETECT_TYPE = "detect_type";
	public static final String PHONE = "phone";
	public static final String CARRIER_ALPHA = "carrier_alpha";
	public static final String CARRIER_NUMERIC = "carrier_numeric";
	public static final String LINE_NUMBER = "line_number";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String URL = "url";
	public static final String PRIORITY = "priority";
	/**
	 * Has the same text as STATE, so both constants name one and the same key, and values written
	 * through them cannot be told apart by key alone.
	 */
	public static final String HEADPHONE_STATE = "state";
}
