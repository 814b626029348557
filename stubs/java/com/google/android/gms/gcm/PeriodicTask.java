// Stand-in for com.google.android.gms.gcm.PeriodicTask (play-services-gcm).
// play-services-gcm is not served by the Maven registry (and its scheduler lives in the Play
// services app). A task to run repeatedly, once per period given in seconds.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {

    private final long periodSeconds;

    private PeriodicTask(Builder builder) {
        super(builder);
        periodSeconds = builder.periodSeconds;
    }

    @Override
    public String toString() {
        return super.toString() + "[period=" + periodSeconds + "s]";
    }

    public static class Builder extends Task.Builder<Builder> {
        private long periodSeconds = -1L;

        public Builder() {
        }

        @Override
        Builder self() {
            return this;
        }

        public Builder setPeriod(long periodSeconds) {
            this.periodSeconds = periodSeconds;
            return this;
        }

        public PeriodicTask build() {
            checkConditions();
            if (periodSeconds <= 0) {
                throw new IllegalArgumentException("Must set a positive period with setPeriod: " + periodSeconds);
            }
            return new PeriodicTask(this);
        }
    }
}
