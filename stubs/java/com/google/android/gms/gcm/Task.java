// Stand-in for com.google.android.gms.gcm.Task (play-services-gcm).
// play-services-gcm is not served by the Maven registry (and its scheduler lives in the Play
// services app). The common part of OneoffTask and PeriodicTask: which GcmTaskService runs it,
// under which tag, and the conditions the SDK sets; GcmNetworkManager records it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.os.Bundle;

public abstract class Task {

    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_ANY = 2;

    private static final int MAX_TAG_LENGTH = 100;

    private final String serviceName;
    private final String tag;
    private final int requiredNetwork;
    private final boolean requiresCharging;
    private final boolean persisted;
    private final boolean updateCurrent;

    Task(Builder<?> builder) {
        serviceName = builder.serviceName;
        tag = builder.tag;
        requiredNetwork = builder.requiredNetwork;
        requiresCharging = builder.requiresCharging;
        persisted = builder.persisted;
        updateCurrent = builder.updateCurrent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[service=" + serviceName + ", tag=" + tag
                + ", network=" + requiredNetwork + ", charging=" + requiresCharging
                + ", persisted=" + persisted + ", updateCurrent=" + updateCurrent + "]";
    }

    /** Setters shared by OneoffTask.Builder and PeriodicTask.Builder; B is the concrete builder. */
    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;
        boolean persisted;
        boolean updateCurrent;

        Builder() {
        }

        abstract B self();

        /** The GcmTaskService subclass that runs the task. */
        public B setService(Class<? extends Service> service) {
            serviceName = service == null ? null : service.getName();
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }

        public B setPersisted(boolean persisted) {
            this.persisted = persisted;
            return self();
        }

        /** Whether this task replaces a scheduled one with the same tag and service. */
        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public B setExtras(Bundle extras) {
            return self();
        }

        void checkConditions() {
            if (serviceName == null) {
                throw new IllegalArgumentException("Must provide the service to run the task.");
            }
            if (tag == null || tag.isEmpty()) {
                throw new IllegalArgumentException("Must provide a tag.");
            }
            if (tag.length() > MAX_TAG_LENGTH) {
                throw new IllegalArgumentException("Tag longer than " + MAX_TAG_LENGTH + " characters: " + tag);
            }
            if (requiredNetwork < NETWORK_STATE_CONNECTED || requiredNetwork > NETWORK_STATE_ANY) {
                throw new IllegalArgumentException("Unknown network state: " + requiredNetwork);
            }
        }
    }
}
