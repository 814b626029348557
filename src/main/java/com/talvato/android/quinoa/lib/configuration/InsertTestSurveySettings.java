/*
 * Holds the insert test survey switch and daily count, read from the enabled and num_per_day JSON
 * keys.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;

public class InsertTestSurveySettings {

    @SerializedName("enabled")
    public boolean enabled = false;

    /**
     * A new instance starts disabled with five per day, which is what InsertTestSurveyConfig falls
     * back to.
     */
    @SerializedName("num_per_day")
    public int numPerDay = 5;

    public InsertTestSurveySettings() {
    }

    public int getNumPerDay() {
        return numPerDay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNumPerDay(int numPerDay) {
        this.numPerDay = numPerDay;
    }
}
