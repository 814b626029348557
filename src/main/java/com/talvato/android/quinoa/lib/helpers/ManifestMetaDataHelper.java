package com.talvato.android.quinoa.lib.helpers;

/**
 * What ConfigFilePathHelper is built with. It holds no members: no caller reads anything through
 * it, and the config file path is fixed (see ConfigFilePathHelper).
 */
public class ManifestMetaDataHelper {
}
