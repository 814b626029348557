package com.talvato.android.quinoa.lib.jobs;

import android.os.Bundle;

import com.talvato.android.quinoa.lib.BaseGcmTaskService;
import com.talvato.android.quinoa.lib.BaseJobService;
import com.talvato.android.quinoa.lib.BaseSynchronousWorker;
import com.talvato.android.quinoa.lib.TimeConstants;

/**
 * Describes a job to schedule: the service classes that may run it, its interval, constraints and
 * extras. Most fields may be null, and equals and hashCode tolerate null.
 */
public class SenseJobRequest {

    public final long intervalSecs;
    public final boolean updateCurrent;
    public final Class<? extends BaseJobService> jobServiceClass;
    public final Class<? extends BaseGcmTaskService> gcmTaskServiceClass;
    public final Class<? extends BaseSynchronousWorker> workerClass;
    public final String tag;
    public final int networkTypeRequired;
    public final boolean requiresCharging;
    public final Bundle bundle;
    public final long minimumLatency;

    public SenseJobRequest(long intervalSecs,
                           boolean updateCurrent,
                           Class<? extends BaseJobService> jobServiceClass,
                           Class<? extends BaseGcmTaskService> gcmTaskServiceClass,
                           String tag,
                           int networkTypeRequired,
                           boolean requiresCharging,
                           Bundle bundle) {

        this.intervalSecs = intervalSecs;
        this.updateCurrent = updateCurrent;
        this.jobServiceClass = jobServiceClass;
        this.gcmTaskServiceClass = gcmTaskServiceClass;
        this.tag = tag;
        this.networkTypeRequired = networkTypeRequired;
        this.requiresCharging = requiresCharging;
        this.bundle = bundle;
        // Halved in whole seconds before conversion, so an odd interval loses half a second. For
        // example, 601 s gives 300 s, that is 300000 ms. buildDelayedTask instead halves the
        // millisecond value, giving 300500 ms.
        this.minimumLatency = TimeConstants.MILLISECOND.fromSeconds(intervalSecs / 2);
        // This constructor always leaves workerClass null.
        this.workerClass = null;
    }

    public SenseJobRequest(long intervalSecs,
                           boolean updateCurrent,
                           Class<? extends BaseJobService> jobServiceClass,
                           Class<? extends BaseGcmTaskService> gcmTaskServiceClass,
                           String tag,
                           int networkTypeRequired,
                           boolean requiresCharging,
                           Bundle bundle,
                           Class<? extends BaseSynchronousWorker> workerClass) {

        this.intervalSecs = intervalSecs;
        this.updateCurrent = updateCurrent;
        this.jobServiceClass = jobServiceClass;
        this.gcmTaskServiceClass = gcmTaskServiceClass;
        this.tag = tag;
        this.networkTypeRequired = networkTypeRequired;
        this.requiresCharging = requiresCharging;
        this.bundle = bundle;
        // Same truncating halving as the other constructor.
        this.minimumLatency = TimeConstants.MILLISECOND.fromSeconds(intervalSecs / 2);
        this.workerClass = workerClass;
    }

    /**
     * Gets the anticipated periodic rate of this job.
     */
    public long getIntervalSecs() {
        return intervalSecs;
    }

    public long getIntervalMs() {
        return TimeConstants.MILLISECOND.fromSeconds(getIntervalSecs());
    }

    /**
     * Returns the {@link BaseJobService} that will be used.
     */
    public Class<? extends BaseJobService> getJobServiceClass() {
        return jobServiceClass;
    }

    /**
     * Returns the {@link BaseGcmTaskService} that will be used.
     */
    public Class<? extends BaseGcmTaskService> getGcmTaskServiceClass() {
        return gcmTaskServiceClass;
    }

    /**
     * Returns the {@link BaseSynchronousWorker} that will be used.
     */
    public Class<? extends BaseSynchronousWorker> getWorkerClass() {
        return workerClass;
    }

    /**
     * Gets the tag of this job.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Gets the minimum latency for the job, in milliseconds.
     */
    public long getMinimumLatency() {
        return minimumLatency;
    }

    /**
     * If true, this job should only be executed when charging.
     */
    public boolean requiresCharging() {
        return requiresCharging;
    }

    /**
     * Gets the network type required to execute this job.
     */
    public int getNetworkTypeRequired() {
        return networkTypeRequired;
    }

    /**
     * Whether an existing copy of the job with the same tag should be replaced with this job.
     */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    /**
     * Gets the user-specified argument bundle.
     */
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SenseJobRequest)) {
            return false;
        }

        SenseJobRequest other = (SenseJobRequest) o;
        if (this.intervalSecs != other.intervalSecs) {
            return false;
        }
        if (this.updateCurrent != other.updateCurrent) {
            return false;
        }
        if (this.networkTypeRequired != other.networkTypeRequired) {
            return false;
        }
        if (this.requiresCharging != other.requiresCharging) {
            return false;
        }
        if (jobServiceClass != null ? !jobServiceClass.equals(other.jobServiceClass) : other.jobServiceClass != null) {
            return false;
        }
        if (gcmTaskServiceClass != null ? !gcmTaskServiceClass.equals(other.gcmTaskServiceClass) : other.gcmTaskServiceClass != null) {
            return false;
        }
        if (workerClass != null ? !workerClass.equals(other.workerClass) : other.workerClass != null) {
            return false;
        }
        if (tag != null ? !tag.equals(other.tag) : other.tag != null) {
            return false;
        }
        return bundle != null ? bundle.equals(other.bundle) : other.bundle == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit interval into 32 bits by XOR-ing its high and low halves.
        int result = (int) (intervalSecs ^ (intervalSecs >>> 32));
        result = 31 * result + (updateCurrent ? 1 : 0);
        result = 31 * result + (jobServiceClass != null ? jobServiceClass.hashCode() : 0);
        result = 31 * result + (gcmTaskServiceClass != null ? gcmTaskServiceClass.hashCode() : 0);
        result = 31 * result + (workerClass != null ? workerClass.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + networkTypeRequired;
        result = 31 * result + (requiresCharging ? 1 : 0);
        result = 31 * result + (bundle != null ? bundle.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SenseJobRequest{" +
                "intervalSecs=" + intervalSecs +
                ", updateCurrent=" + updateCurrent +
                ", jobServiceClass=" + jobServiceClass +
                ", gcmTaskServiceClass=" + gcmTaskServiceClass +
                ", workerClass=" + workerClass +
                ", tag='" + tag + '\'' +
                ", requiresNetwork=" + networkTypeRequired +
                ", requiresCharging=" + requiresCharging +
                ", bundle=" + bundle +
                '}';
    }
}
