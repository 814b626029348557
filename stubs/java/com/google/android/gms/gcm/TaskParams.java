// Stand-in for com.google.android.gms.gcm.TaskParams (play-services-gcm).
// play-services-gcm is not served by the Maven registry (and its scheduler lives in the Play
// services app). This is what GcmTaskService.onRunTask receives: the task's tag and extras.
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag) {
        this(tag, null);
    }

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    @Override
    public String toString() {
        return "TaskParams[tag=" + tag + ", extras=" + extras + "]";
    }
}
