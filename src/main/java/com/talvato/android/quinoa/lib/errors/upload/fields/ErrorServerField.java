package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;

/**
 * The environment the errors come from.
 */
public class ErrorServerField
{
    @SerializedName("environment_name")
    public final String environmentName = "production";
}
