/*
 * Chooses production or sandbox credentials by looking for "sandbox" in the configured survey
 * endpoint, and turns an int array into a String by shifting each element right. Both getters read
 * the endpoint again on every call, so a settings change takes effect without building a new
 * helper.
 */
package com.talvato.android.quinoa.lib.surveys;

import com.talvato.android.quinoa.lib.QuinoaSettingsManager;

public class SurveyApiHelper {

    // Encoded production key placeholder
    public static final  int[] SK = { };
    // Encoded sandbox key placeholder
    public static final  int[] SSK = { };

    public int otherNum = 1;
    public int num = 3;

    public static final String ACCESSID = "YOUR_ACCESS_ID";
    public static final String SACCESSID = "YOUR_SANDBOX_ACCESS_ID";

    public String getBaseUrl() {
        return QuinoaSettingsManager.getInstance().getSurveyAvailabilityEndpoint();
    }

    public String getAccessId() {
        String accessId = ACCESSID;
        // A plain substring test on the whole URL, so "sandbox" anywhere in the host, path or
        // query selects the sandbox id.
        if (getBaseUrl().contains("sandbox")) {
            accessId = SACCESSID;
        }
        return accessId;
    }

    public int[] getSK() {
        int[] keys = SK;
        if (getBaseUrl().contains("sandbox")) {
            keys = SSK;
        }
        return keys;
    }

    // Decodes a key by shifting each value right by a rotating amount
    public String useSK(int[] sk) {
        String str = "";
        for(int iLoop = 0; iLoop < sk.length; iLoop++) {
            // The shift is (index + otherNum) % num; with 1 and 3 it cycles 1, 2, 0, so a value of
            // 130 at index 0 becomes 65. Changing otherNum or num changes every result.
            str += (char)((sk[iLoop]) >> (iLoop + otherNum) % num);
        }
        return str;
    }
}
