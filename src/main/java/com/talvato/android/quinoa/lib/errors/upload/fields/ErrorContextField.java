/*
 * Device and user details attached to an uploaded error. Gson serializes them under the snake_case
 * keys given by the SerializedName annotations. Equality and hashing cover all five fields.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;

public class ErrorContextField
{
    @SerializedName("user_id")
    public final int userId;

    @SerializedName("user_email")
    public final String userEmail;

    @SerializedName("device_type")
    public final String deviceType;

    @SerializedName("gms_version")
    public final int gmsVersion;

    @SerializedName("android_version")
    public final int androidVersion;

    /**
     * userEmail comes before userId, the reverse of the field order; the two differ in type, so
     * swapping them does not compile.
     */
    public ErrorContextField(final String userEmail,
                      final int userId,
                      final String deviceType,
                      final int gmsVersion,
                      final int androidVersion)
    {
        this.userEmail = userEmail;
        this.userId = userId;
        this.deviceType = deviceType;
        this.gmsVersion = gmsVersion;
        this.androidVersion = androidVersion;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Because this compares classes instead of using instanceof, a subclass instance never
        // equals a plain ErrorContextField.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ErrorContextField that = (ErrorContextField) o;

        // The int fields are compared first, before the string comparisons.
        if (userId != that.userId)
        {
            return false;
        }
        if (gmsVersion != that.gmsVersion)
        {
            return false;
        }
        if (androidVersion != that.androidVersion)
        {
            return false;
        }
        if (userEmail != null ? !userEmail.equals(that.userEmail) : that.userEmail != null)
        {
            return false;
        }
        return !(deviceType != null ? !deviceType.equals(that.deviceType) : that.deviceType != null);
    }

    @Override
    public int hashCode()
    {
        // Example: userId 1, both strings null and both versions 0 give the steps 1, 31, 961,
        // 29791 and 923521. Larger values may overflow, and int overflow wraps as Java defines, so
        // the hash stays consistent.
        int result = userId;
        result = 31 * result + (userEmail != null ? userEmail.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + gmsVersion;
        result = 31 * result + androidVersion;
        return result;
    }

    @Override
    public String toString()
    {
        return "ErrorContextField{" +
                "userId=" + userId +
                ", userEmail='" + userEmail + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", gmsVersion=" + gmsVersion +
                ", androidVersion=" + androidVersion +
                '}';
    }
}
