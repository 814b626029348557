// Stand-in for com.google.android.gms.location.ActivityTransition (play-services-location).
// Activity transitions are detected by the Play services app, which these machines lack. The SDK
// only compares transition codes with these constants (configuration/ActivityTransitionSettings).
package com.google.android.gms.location;

public final class ActivityTransition {

    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private ActivityTransition() {
    }
}
