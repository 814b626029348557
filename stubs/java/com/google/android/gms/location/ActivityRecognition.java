// Stand-in for com.google.android.gms.location.ActivityRecognition (play-services-location).
// Activity recognition runs in the Play services app, which these machines lack; this entry point
// returns the stand-in ActivityRecognitionClient, which records requests and succeeds.
package com.google.android.gms.location;

import android.content.Context;

public final class ActivityRecognition {

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }
}
