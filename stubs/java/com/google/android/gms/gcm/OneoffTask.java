// Stand-in for com.google.android.gms.gcm.OneoffTask (play-services-gcm).
// play-services-gcm is not served by the Maven registry (and its scheduler lives in the Play
// services app). A task to run once inside an execution window, given in seconds from now.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStartSeconds;
    private final long windowEndSeconds;

    private OneoffTask(Builder builder) {
        super(builder);
        windowStartSeconds = builder.windowStartSeconds;
        windowEndSeconds = builder.windowEndSeconds;
    }

    @Override
    public String toString() {
        return super.toString() + "[window=" + windowStartSeconds + "s.." + windowEndSeconds + "s]";
    }

    public static class Builder extends Task.Builder<Builder> {
        private long windowStartSeconds = -1L;
        private long windowEndSeconds = -1L;

        public Builder() {
        }

        @Override
        Builder self() {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStartSeconds = windowStartSeconds;
            this.windowEndSeconds = windowEndSeconds;
            return this;
        }

        public OneoffTask build() {
            checkConditions();
            if (windowStartSeconds < 0 || windowEndSeconds < 0) {
                throw new IllegalArgumentException("Must set an execution window with setExecutionWindow.");
            }
            if (windowEndSeconds < windowStartSeconds) {
                throw new IllegalArgumentException("Window end " + windowEndSeconds + "s before window start " + windowStartSeconds + "s.");
            }
            return new OneoffTask(this);
        }
    }
}
