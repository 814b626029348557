package com.talvato.android.quinoa.lib.configuration;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.helpers.ManifestMetaDataHelper;

import java.io.File;

/**
 * Where the config file lies: "sense-config.json" in the files directory, where
 * ConfigDownloadWorker has it written.
 */
public class ConfigFilePathHelper {
    public static final String CONFIG_FILE_NAME = "sense-config.json";

    public ConfigFilePathHelper(ManifestMetaDataHelper manifestMetaDataHelper) {
    }

    public String getConfigFilePath(QuinoaContext quinoaContext) {
        return new File(quinoaContext.getFilesDirectoryPath(), CONFIG_FILE_NAME).getAbsolutePath();
    }
}
