/*
 * Serves typed configuration values from settings loaded out of a JSON config file. The first call
 * that needs settings resolves the file path from manifest metadata and the context. It loads the
 * file through the reader and caches the result, and refreshConfig drops that cache and loads
 * again. Section lookups pick a general or data-collection section by the enum's toString, then
 * read a key with a type chosen from the default value. They fall back to that default whenever
 * the settings, the section or the value is absent. Every public method locks on the shared
 * INSTANCE, so all ConfigProvider objects share one lock, including ones built with the
 * two-argument constructor.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Sense360Internal;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.helpers.ManifestMetaDataHelper;

public class ConfigProvider {

    public static final Tracer TRACER = new Tracer("ConfigProvider");

    /**
     * Shared instance built with the no-argument constructor, whose reader and context are created
     * lazily on first use.
     */
    public static final ConfigProvider INSTANCE = new ConfigProvider();

    public QuinoaContext quinoaContext;

    public ConfigFileReader configFileReader;

    /**
     * Cached load result; null means nothing is loaded yet, so the next
     * getConfigSettingsStatusResult call reads the file.
     */
    public ConfigSettingsStatusResult configSettingsStatusResult;

    public ConfigProvider() {

    }

    /**
     * Injects the context and reader, so the lazy getters below use these instead of creating
     * their own.
     */
    public ConfigProvider(QuinoaContext quinoaContext, ConfigFileReader configFileReader) {
        this.quinoaContext = quinoaContext;
        this.configFileReader = configFileReader;
    }

    private ConfigFileReader getConfigFileReader() {
        if (configFileReader == null) {
            configFileReader = new ConfigFileReader();
        }
        return configFileReader;
    }

    private QuinoaContext getQuinoaContext() {
        if (quinoaContext == null) {
            quinoaContext = new QuinoaContext(Sense360Internal.getApplicationContext());
        }
        return quinoaContext;
    }

    /**
     * Goes through getConfigSettingsStatusResult, so the first call triggers the file load;
     * returns null if loading produced no result.
     */
    private SensorConfigSettings getSensorConfigSettings() {
        ConfigSettingsStatusResult configSettingsStatusResult = getConfigSettingsStatusResult();
        if (configSettingsStatusResult != null) {
            return configSettingsStatusResult.getSensorConfigSettings();
        }

        return null;
    }

    /**
     * The default's runtime class picks the section getter, e.g. a default of 5 (an Integer) calls
     * getIntegerValue. A null default or any other type, such as Double or Float, is traced as an
     * error and the default itself is returned. The unchecked casts rely on each getter's return
     * type matching the default's type.
     */
    private <T> T getValueByType(ConfigSection configSection, String key, T defaultValue) {
        if (defaultValue instanceof String) {
            return (T) configSection.getStringValue(key);
        } else if (defaultValue instanceof Boolean) {
            return (T) configSection.getBooleanValue(key);
        } else if (defaultValue instanceof Integer) {
            return (T) configSection.getIntegerValue(key);
        } else if (defaultValue instanceof Long) {
            return (T) configSection.getLongValue(key);
        } else {
            IllegalArgumentException exception = new IllegalArgumentException("Unsupported type of " + defaultValue);
            TRACER.traceError(exception);
        }
        return defaultValue;
    }

    /**
     * Returns -1 when no sensor settings are loaded.
     */
    public int getConfigId() {
        synchronized (INSTANCE) {
            return getSensorConfigSettings() != null ? getSensorConfigSettings().getConfigId() : -1;
        }
    }

    /**
     * The getter returns null when the key is missing or when its value has the wrong type. Either
     * way the null is traced as a warning and replaced by the default.
     */
    public <T> T getConfigSectionValue(ConfigSection configSection, String key, T defaultValue) {
        synchronized (INSTANCE) {
            T result = getValueByType(configSection, key, defaultValue);

            if (result == null) {
                String warningMessage = "Missing '" + key + "' value in config section";
                TRACER.traceWarning(warningMessage);
                return defaultValue;
            }
            return result;
        }
    }

    public ConfigSettingsStatusResult getConfigSettingsStatusResult() {
        synchronized (INSTANCE) {
            if (configSettingsStatusResult == null) {
                final ManifestMetaDataHelper metaDataHelper = new ManifestMetaDataHelper();
                final ConfigFilePathHelper configFilePathHelper = new ConfigFilePathHelper(metaDataHelper);
                configSettingsStatusResult = getConfigFileReader().loadFromJson(configFilePathHelper.getConfigFilePath(getQuinoaContext()));
            }
            return configSettingsStatusResult;
        }
    }

    /**
     * Reads from the given settings rather than the cached ones. The section map is keyed by the
     * enum's toString, e.g. VISIT_SENSOR_DATA. A missing settings object, section map or section
     * returns the default.
     */
    public <T> T getDataCollectionConfigValue(SensorConfigSettings sensorConfigSettings, DataCollectionConfigType dataCollectionConfigType, String key, T defaultValue) {
        synchronized (INSTANCE) {
            DataCollectionConfigSection dataCollectionConfigSection;
            if (sensorConfigSettings == null || sensorConfigSettings.getDataCollectionSections() == null) {
                return defaultValue;
            } else {
                dataCollectionConfigSection = sensorConfigSettings.getDataCollectionSections().get(dataCollectionConfigType.toString());
            }

            if (dataCollectionConfigSection == null) {
                return defaultValue;
            }

            return getConfigSectionValue(dataCollectionConfigSection, key, defaultValue);
        }
    }

    /**
     * Uses the cached settings and loads them if needed. The lock is reentrant, so the nested
     * synchronized calls do not block.
     */
    public <T> T getDataCollectionConfigValue(DataCollectionConfigType dataCollectionConfigType, String key, T defaultValue) {
        synchronized (INSTANCE) {
            return getDataCollectionConfigValue(getSensorConfigSettings(), dataCollectionConfigType, key, defaultValue);
        }
    }

    /**
     * Same lookup as the data-collection variant, but over the general section map.
     */
    public <T> T getGeneralConfigValue(SensorConfigSettings sensorConfigSettings, GeneralConfigType generalConfigType, String key, T defaultValue) {
        synchronized (INSTANCE) {
            GeneralConfigSection generalConfigSection;
            if (sensorConfigSettings == null || sensorConfigSettings.getGeneralSections() == null) {
                return defaultValue;
            } else {
                generalConfigSection = sensorConfigSettings.getGeneralSections().get(generalConfigType.toString());
            }

            if (generalConfigSection == null) {
                return defaultValue;
            }

            return getConfigSectionValue(generalConfigSection, key, defaultValue);
        }
    }

    public <T> T getGeneralConfigValue(GeneralConfigType generalConfigType, String key, T defaultValue) {
        synchronized (INSTANCE) {
            return getGeneralConfigValue(getSensorConfigSettings(), generalConfigType, key, defaultValue);
        }
    }

    /**
     * Clears and reloads under one lock, so no other caller sees the cleared state between the two
     * steps.
     */
    public void refreshConfig() {
        synchronized (INSTANCE) {
            configSettingsStatusResult = null;
            getConfigSettingsStatusResult();
        }
    }

}
