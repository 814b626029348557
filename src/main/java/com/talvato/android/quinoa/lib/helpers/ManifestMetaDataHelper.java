package com.talvato.android.quinoa.lib.helpers;

/**
 * Reads the app's manifest &lt;meta-data&gt; values for the config file path.
 */
public class ManifestMetaDataHelper {
}
