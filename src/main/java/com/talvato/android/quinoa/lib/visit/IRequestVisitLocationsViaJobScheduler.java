package com.talvato.android.quinoa.lib.visit;

/**
 * The service that pulls visit locations and runs the post-visit sensors; finish() is called once
 * the sensors are done.
 */
public interface IRequestVisitLocationsViaJobScheduler extends IFinishCallback {

    void stopLocationUpdates();

    void setSensorController(PostVisitSensorsController controller);
}
