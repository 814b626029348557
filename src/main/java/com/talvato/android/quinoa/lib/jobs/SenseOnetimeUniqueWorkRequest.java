/*
 * Mutable holder that bundles a one-time work request with the unique name and existing-work
 * policy that SenseWorkScheduler hands to WorkManager.enqueueUniqueWork in a single call.
 */
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

public class SenseOnetimeUniqueWorkRequest {
    public String name;
    public OneTimeWorkRequest workRequest;
    /**
     * Decides what WorkManager does when work under the same unique name is already queued, such
     * as keeping or replacing it; the setters allow changing any part before scheduling, and no
     * value is checked for null.
     */
    public ExistingWorkPolicy existingWorkPolicy;

    public SenseOnetimeUniqueWorkRequest(OneTimeWorkRequest aWorkRequest,
                                         String aName,
                                         ExistingWorkPolicy anExistingWorkPolicy) {
        this.workRequest = aWorkRequest;
        this.name = aName;
        this.existingWorkPolicy = anExistingWorkPolicy;
    }

    public ExistingWorkPolicy getExistingWorkPolicy() {
        return existingWorkPolicy;
    }

    public String getName() {
        return name;
    }

    public OneTimeWorkRequest getWorkRequest() {
        return workRequest;
    }

    public void setExistingWorkPolicy(ExistingWorkPolicy existingWorkPolicy) {
        this.existingWorkPolicy = existingWorkPolicy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWorkRequest(OneTimeWorkRequest workRequest) {
        this.workRequest = workRequest;
    }

}
