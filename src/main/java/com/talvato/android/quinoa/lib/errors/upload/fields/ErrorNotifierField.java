/*
 * Describes the SDK as the sender of uploaded errors, serialized by Gson as "name" and "version".
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.components.AppContext;

/**
 * Names the SDK as the notifier of the uploaded errors.
 */
public class ErrorNotifierField
{
    /**
     * A shared instance pairing the fixed notifier name with AppContext.SDK_VERSION.
     */
    public static final ErrorNotifierField STANDARD = new ErrorNotifierField("quinoa-android", AppContext.SDK_VERSION);

    @SerializedName("name")
    public final String name;
    @SerializedName("version")
    public final String version;

    public ErrorNotifierField(final String name, final String version)
    {
        this.name = name;
        this.version = version;
    }
}
