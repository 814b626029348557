/*
 * Wraps a string-keyed map of parsed config values and reads entries out of it as typed values or
 * nested sections. Each typed getter returns null when the key is absent or holds null. It also
 * returns null when the stored value cannot be cast, after tracing the cast error. The Unwrapped
 * variants turn that null into a RuntimeException naming the key. The map must be non-null, since
 * every getter calls it directly.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigSection {

    public static final Tracer TRACER = new Tracer("ConfigSection");

    /**
     * Serialized under the name mConfigSettings; equality and hash depend only on this map.
     */
    @SerializedName("mConfigSettings")
    public final Map<String, Object> configSettings;

    public ConfigSection(Map<String, Object> configSettings) {
        this.configSettings = configSettings;
    }

    /**
     * Turns a null lookup into a RuntimeException, so callers of the Unwrapped getters get either
     * a value or an exception.
     */
    private <T> T unwrapOptional(String key, T value) {
        if (value == null) {
            throw new RuntimeException("The key: '" + key + "' does not exist in the current config section");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigSection)) return false;

        ConfigSection that = (ConfigSection) o;

        return configSettings != null ? configSettings.equals(that.configSettings) : that.configSettings == null;
    }

    public Boolean getBooleanValue(final String key) {
        Boolean result = null;
        if (configSettings.get(key) != null) {
            try {
                result = (Boolean) configSettings.get(key);
            } catch (final Exception exception) {
                TRACER.traceError(exception);
            }
        }
        return result;
    }

    public Boolean getBooleanValueUnwrapped(final String key) {
        return unwrapOptional(key, getBooleanValue(key));
    }

    /**
     * Only the outer cast to Map is checked at run time. The nested values stay untyped until they
     * are read through the new section's own getters.
     */
    public ConfigSection getConfigSection(final String key) {
        ConfigSection result = null;
        if (configSettings.get(key) != null) {
            try {
                Map<String, Object> configSettingsMap = (Map<String, Object>) configSettings.get(key);
                result = new ConfigSection(configSettingsMap);
            } catch (final Exception exception) {
                TRACER.traceError(exception);
            }
        }
        return result;
    }

    /**
     * Expects a list of maps. If the value is not a list, or any element is not a map, the
     * ClassCastException is traced and the whole result is null, not a partial list.
     */
    public List<ConfigSection> getConfigSections(final String key) {
        List<ConfigSection> result = null;

        if (configSettings.get(key) != null) {
            try {
                result = new ArrayList<>();
                final List<Map<String, Object>> configSections = (List<Map<String, Object>>) configSettings.get(key);
                for (Map<String, Object> configSection : configSections) {
                    result.add(new ConfigSection(configSection));
                }
            } catch (final Exception exception) {
                TRACER.traceError(exception);
                result = null;
            }
        }
        return result;
    }

    public List<ConfigSection> getConfigSectionsUnwrapped(final String key) {
        return unwrapOptional(key, getConfigSections(key));
    }

    /**
     * Reads the value as a string through getStringValue, and a null or empty string gives null. A
     * non-empty name that matches no constant makes Enum.valueOf throw IllegalArgumentException,
     * which is not caught here.
     */
    public <T extends Enum<T>> T getEnumValueByName(final Class<T> enumClass, final String alarmKey) {
        final String queryValue = getStringValue(alarmKey);
        if (TextUtils.isEmpty(queryValue)) {
            return null;
        }

        return Enum.valueOf(enumClass, queryValue);
    }

    /**
     * Only a stored Double converts, e.g. 2.5 gives 2.5f; an Integer value is traced and yields
     * null.
     */
    public Float getFloatValue(final String key) {
        Float result = null;
        if (configSettings.get(key) != null) {
            try {
                result = ((Double) configSettings.get(key)).floatValue();
            } catch (final Exception exception) {
                TRACER.traceError(exception);
            }
        }
        return result;
    }

    /**
     * Accepts any Number and truncates toward zero, e.g. 3.7 gives 3 and 42L gives 42.
     */
    public Integer getIntegerValue(final String key) {
        Integer result = null;
        if (configSettings.get(key) != null) {
            try {
                result = ((Number) configSettings.get(key)).intValue();
            } catch (final Exception exception) {
                TRACER.traceError(exception);
            }
        }
        return result;
    }

    /**
     * Only a stored Double converts, truncating, e.g. 1.9E3 gives 1900. A stored Long or Integer
     * is traced and yields null.
     */
    public Long getLongValue(final String key) {
        Long result = null;
        if (configSettings.get(key) != null) {
            try {
                result = ((Double) configSettings.get(key)).longValue();
            } catch (final Exception exception) {
                TRACER.traceError(exception);
            }
        }
        return result;
    }

    /**
     * Never fails on type, since any value is turned into text through toString, e.g. a Double 5.0
     * gives "5.0" and true gives "true".
     */
    public String getStringValue(final String key) {
        String result = null;
        if (configSettings.get(key) != null) {
            result = configSettings.get(key).toString();
        }
        return result;
    }

    public String getStringValueUnwrapped(final String key) {
        return unwrapOptional(key, getStringValue(key));
    }

    @Override
    public int hashCode() {
        return configSettings != null ? configSettings.hashCode() : 0;
    }

    /**
     * Traces each entry as key:value in the map's iteration order.
     */
    public void printValues() {
        for (Map.Entry<String, Object> configEntrySet : configSettings.entrySet()) {
            TRACER.trace(configEntrySet.getKey() + ":" + configEntrySet.getValue());
        }
    }

    @Override
    public String toString() {
        return "ConfigSection{" +
                "configSettings=" + configSettings +
                '}';
    }

}
