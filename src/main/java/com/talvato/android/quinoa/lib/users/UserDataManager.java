package com.talvato.android.quinoa.lib.users;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.gson.GlobalGson;
import com.talvato.android.quinoa.lib.users.external.InvalidThirdPartyUserIdException;
import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;
import com.talvato.android.quinoa.lib.visit.VisitLocationStatus;
import com.talvato.android.quinoa.lib.visitannotator.demographic.external.DemographicData;

import lombok.SneakyThrows;

/**
 * Helper class to manage the persistence of user ids and associated data.
 *
 */
public class UserDataManager {
	
	public  static final String USER_ID_KEY = "user_email";
	public static final String THIRD_PARTY_USER_ID = "third_party_user_id";
	public  static final String USER_ID_CREATION_TIMESTAMP_KEY = "user_email_creation_timestamp";
	
	public static final String AD_USER_ID_KEY = "ad_user_id";

	public static final String DEMOGRAPHIC_DATA_KEY = "demographic_data";

	public static final String AD_LIMIT_TRACKING_ENABLED_KEY = "ad_limit_tracking_enabled";

	public static final String USER_STORE = "QuinoaUser";
    /**
     * keep track of whether the phone is located in the US
     */
    public static final String PHONE_IS_LOCATED_IN_US = "phone_is_located_in_us";
    
    /**
     * Maximum length for the third party user id
     */
    public static final int THIRD_PARTY_USER_ID_MAX_LENGTH = 128;
	
	
	public SharedPreferences preferences;
	
	public UserDataManager(QuinoaContext quinoaContext) {
		preferences = quinoaContext.getMultiProcessSharedPreferences(USER_STORE);
	}

	public void saveUserId(String userId) {
		saveUserId(userId, System.currentTimeMillis());
	}

	public void saveUserId(String userId, long creationTimestamp) {
		Editor editor = preferences.edit();
		// All spaces are removed and the id is lowercased before storing, so "Ab C" is stored as
		// "abc". A null id throws here. Lowercasing uses the default locale.
		editor.putString(USER_ID_KEY, userId.replaceAll(" ", "").toLowerCase());
		editor.putLong(USER_ID_CREATION_TIMESTAMP_KEY, creationTimestamp);
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// following read already sees the new value.
		editor.apply();
	}

	public void removeUserId() {
		Editor editor = preferences.edit();
		editor.remove(USER_ID_KEY);
		editor.remove(USER_ID_CREATION_TIMESTAMP_KEY);
		editor.apply();
	}

	public String getUserId() {
		// Returns an empty string when nothing is stored; hasUserId relies on this.
		return preferences.getString(USER_ID_KEY, "");
	}

	public long getCreationTimestamp() {
		// Returns 0 when no id has been saved.
		return preferences.getLong(USER_ID_CREATION_TIMESTAMP_KEY, 0);
	}
	
	public String getAdUserId() {
		return preferences.getString(AD_USER_ID_KEY, "");
	}

	public void saveAdvertisingInfo(String adUserId, boolean limitAdTrackingEnabled) {
		Editor editor = preferences.edit();
		// Both keys are written together, so hasAdvertisingInfo, which needs both, becomes true
		// after a single call.
		editor.putString(AD_USER_ID_KEY, adUserId);
		editor.putBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, limitAdTrackingEnabled);
		editor.apply();
	}

	public boolean isLimitAdTrackingEnabled() {
		// Returns false when nothing is stored. Callers check hasAdvertisingInfo first to tell
		// this apart from a stored false.
		return preferences.getBoolean(AD_LIMIT_TRACKING_ENABLED_KEY, false);
	}

	public boolean hasAdvertisingInfo() {
		// A stored empty id still counts as present.
		return preferences.contains(AD_USER_ID_KEY) && preferences.contains(AD_LIMIT_TRACKING_ENABLED_KEY);
	}
	
	public boolean hasUserId() {
		return !TextUtils.isEmpty(getUserId());
	}

	public void saveDemographicData(DemographicData demographicData) {
		Editor editor = preferences.edit();
		editor.putString(DEMOGRAPHIC_DATA_KEY, GlobalGson.INSTANCE.toJson(demographicData));
		editor.apply();
	}

	public DemographicData getDemographicData() {
		// An empty JSON object is parsed when nothing has been stored.
		String jsonData = preferences.getString(DEMOGRAPHIC_DATA_KEY, "{}");
		return GlobalGson.INSTANCE.fromJson(jsonData, DemographicData.class);
	}

    /**
     * Update the UserDataManager with the location of the phone so that the in or out status is stored
     *
     * @param location the last known location of the phone
     * @param badLocationsValidator the validator of the location that knows if the coordinates are inside the US
     */
    public void updateIsInUnitedStateFromLocation(Location location, BadAreaLocationValidator badLocationsValidator) {
        // Any status other than LOCATION_OK saves false.
        saveIsInUnitedStates(badLocationsValidator.validate(location, null) == VisitLocationStatus.LOCATION_OK);
    }

    /**
     * Saves whether the phone is located in the US
     *
     * @param isInUS true if the phone is located in the US
     */
    public void saveIsInUnitedStates(Boolean isInUS) {
        Editor editor = preferences.edit();
        // A null argument fails when it is unboxed for putBoolean.
        editor.putBoolean(PHONE_IS_LOCATED_IN_US, isInUS);
        editor.apply();
    }

    /**
     * @return true if the phone in a location located in the US, or if nothing has been stored yet
     */
    public boolean getIsInUnitedStates() {
        return preferences.getBoolean(PHONE_IS_LOCATED_IN_US, true);
    }

    /**
     * Retrieves the third party user id.
     *
     * @return the third party user id stored if present. Otherwise, an empty string is returned
     */
    public String getThirdPartyUserId() {
        return preferences.getString(THIRD_PARTY_USER_ID, "");
    }

    /**
     * Saves the third party user id.
     *
     * @param thirdPartyUserId your third party user id.
     * @throws InvalidThirdPartyUserIdException this exception is thrown if the third party user id is empty or
     *                                          longer than {@link #THIRD_PARTY_USER_ID_MAX_LENGTH}.
     */
    @SneakyThrows
    public void saveThirdPartyUserId(String thirdPartyUserId) {
        // @SneakyThrows lets this exception leave without a throws clause. Unlike saveUserId, the
        // value is stored exactly as given.
        if (!isValidThirdPartyUserId(thirdPartyUserId)) {
            throw new InvalidThirdPartyUserIdException("Third Party userId is not valid");
        }
        
        Editor editor = preferences.edit();
        editor.putString(THIRD_PARTY_USER_ID, thirdPartyUserId);
        editor.apply();
    }
    
    private boolean isValidThirdPartyUserId(String thirdPartyUserId) {
    	// Null and empty values are rejected; 128 characters pass and 129 fail.
    	return !((TextUtils.isEmpty(thirdPartyUserId)) || (thirdPartyUserId.length() > THIRD_PARTY_USER_ID_MAX_LENGTH));
    }

}
