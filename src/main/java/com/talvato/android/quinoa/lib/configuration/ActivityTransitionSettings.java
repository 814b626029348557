/*
 * Holds, for walking, bicycling and being in a vehicle, the transition names to react to, read
 * from the JSON keys walking, bicycling and in_vehicle. hasActivityTransition answers whether a
 * given activity and transition pair is enabled. Entries are matched exactly against the ENTER and
 * EXIT constants.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionSettings {

    @SerializedName("walking") public List<String> walkingTransitions;
    @SerializedName("bicycling") public List<String> bicyclingTransitions;
    @SerializedName("in_vehicle") public List<String> inVehicleTransitions;

    public static final String ENTER_TYPE = "ENTER";
    public static final String EXIT_TYPE = "EXIT";

    /**
     * Every list starts empty, so a settings object built here enables no transition at all.
     */
    public ActivityTransitionSettings() {
        walkingTransitions = new ArrayList<>();
        bicyclingTransitions = new ArrayList<>();
        inVehicleTransitions = new ArrayList<>();
    }

    /**
     * Keeps the caller's lists as passed; each must be non-null, because hasActivityTransition
     * calls contains on the list for the asked activity.
     */
    public ActivityTransitionSettings(List<String> walkingTransitions, List<String> bicyclingTransitions, List<String> inVehicleTransitions) {
        this.walkingTransitions = walkingTransitions;
        this.bicyclingTransitions = bicyclingTransitions;
        this.inVehicleTransitions = inVehicleTransitions;
    }

    public List<String> getBicyclingTransitions() {
        return bicyclingTransitions;
    }

    public List<String> getInVehicleTransitions() {
        return inVehicleTransitions;
    }

    public List<String> getWalkingTransitions() {
        return walkingTransitions;
    }

    /**
     * Picks the list for the DetectedActivity code, then looks for ENTER when the transition is
     * ACTIVITY_TRANSITION_ENTER or EXIT when it is ACTIVITY_TRANSITION_EXIT. Example: ON_BICYCLE
     * with EXIT and a bicycling list of ["EXIT"] gives true, while ON_BICYCLE with ENTER gives
     * false. Any other activity code gives false.
     */
    public boolean hasActivityTransition(int activity, int transition) {
        boolean hasActivityTransition = false;

        if (activity == DetectedActivity.IN_VEHICLE) {
            hasActivityTransition = (transition == ActivityTransition.ACTIVITY_TRANSITION_ENTER && inVehicleTransitions.contains(ENTER_TYPE)) ||
                    (transition == ActivityTransition.ACTIVITY_TRANSITION_EXIT && inVehicleTransitions.contains(EXIT_TYPE));
        } else if (activity == DetectedActivity.ON_BICYCLE) {
            hasActivityTransition = (transition == ActivityTransition.ACTIVITY_TRANSITION_ENTER && bicyclingTransitions.contains(ENTER_TYPE)) ||
                    (transition == ActivityTransition.ACTIVITY_TRANSITION_EXIT && bicyclingTransitions.contains(EXIT_TYPE));
        } else if (activity == DetectedActivity.WALKING) {
            hasActivityTransition = (transition == ActivityTransition.ACTIVITY_TRANSITION_ENTER && walkingTransitions.contains(ENTER_TYPE)) ||
                    (transition == ActivityTransition.ACTIVITY_TRANSITION_EXIT && walkingTransitions.contains(EXIT_TYPE));
        }

        return hasActivityTransition;
    }
}
