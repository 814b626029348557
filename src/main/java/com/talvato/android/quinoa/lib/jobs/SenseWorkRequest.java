/*
 * Immutable description of a worker to schedule: its class, tag, constraints, input data,
 * interval, initial delay and whether to replace existing work. SenseWorkScheduler turns it into a
 * periodic or one-time WorkManager request, and equals and hashCode compare every field, so two
 * descriptions of the same schedule are interchangeable.
 */
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.Constraints;
import androidx.work.Data;

import com.talvato.android.quinoa.lib.BaseAsynchronousWorker;

public class SenseWorkRequest {
    final public String tag;
    final public long intervalSecs;
    final public long initialDelaySec;
    final public Class<? extends BaseAsynchronousWorker> workerClass;
    final public Constraints constraints;
    final public Data data;

    /**
     * Read only by schedulePeriodicWork, where true selects REPLACE instead of KEEP for the unique
     * work named after the worker class.
     */
    final public boolean replaceCurrent;

    public SenseWorkRequest(String aTag, long anIntervalSecs,
                            Class<? extends BaseAsynchronousWorker> aWorkerClass,
                            Constraints aConstraints,
                            Data someData,
                            boolean aReplaceCurrent ) {
        // A zero initial delay means the scheduler sets no delay, since it only applies values
        // above 0.
        this(aTag, anIntervalSecs, aWorkerClass, aConstraints, someData, aReplaceCurrent, 0);
    }

    public SenseWorkRequest(String aTag, long anIntervalSecs,
                            Class<? extends BaseAsynchronousWorker> aWorkerClass,
                            Constraints aConstraints,
                            Data someData,
                            boolean aReplaceCurrent,
                            long anInitialDelaySec) {
        this.tag = aTag;
        this.intervalSecs = anIntervalSecs;
        this.workerClass = aWorkerClass;
        this.constraints = aConstraints;
        this.data = someData;
        this.replaceCurrent = aReplaceCurrent;
        this.initialDelaySec = anInitialDelaySec;
    }

    /**
     * tag, workerClass and constraints are dereferenced without null checks, so a request with any
     * of them null throws NullPointerException here; only data may be null, and two null data
     * fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SenseWorkRequest)) return false;

        SenseWorkRequest that = (SenseWorkRequest) o;

        if (!tag.equals(that.tag)) return false;
        if (intervalSecs != that.intervalSecs) return false;
        if (!workerClass.equals(that.workerClass)) return false;
        if (!constraints.equals(that.constraints)) return false;

        if (replaceCurrent != that.replaceCurrent) return false;
        if (initialDelaySec != that.initialDelaySec) return false;
        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        // The 64-bit interval is folded into 32 bits by xoring its high and low halves (900 s
        // gives 900, as the high half is 0); each field is then added and multiplied by 31, using
        // the same fields as equals so equal requests hash alike.
        int result = (tag.hashCode() + (int) (intervalSecs ^ (intervalSecs >>> 32)) * 31) * 31;
        result = (result + workerClass.hashCode()) * 31;
        result = (result + constraints.hashCode()) * 31;
        result = (result + (data != null ? data.hashCode() : 0)) * 31;
        result = (result + (replaceCurrent ? 1 : 0)) * 31;
        result = result + (Long.valueOf(initialDelaySec)).hashCode();
        return result;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public Data getData() {
        return data;
    }

    public long getInitialDelaySec() {
        return initialDelaySec;
    }

    public long getIntervalSecs() {
        return intervalSecs;
    }

    public String getTag() {
        return tag;
    }

    public Class<? extends BaseAsynchronousWorker> getWorkerClass() {
        return workerClass;
    }

    public boolean isReplaceCurrent() {
        return replaceCurrent;
    }
}
