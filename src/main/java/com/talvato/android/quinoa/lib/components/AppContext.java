/*
 * An immutable record of the config, app, user and ad data attached to an event, created only
 * through the nested Builder because the constructor is private. The Builder takes the five
 * required values in its constructor and the optional third-party id, ad info and visit data
 * through chained setters; build() copies every builder field into a new AppContext.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

/**
 * The app, user and config an event is recorded for; written with every event.
 */
public class AppContext {

    public static final String SDK_VERSION = "5.0.4";

    /**
     * Visit data of an event outside a visit: empty ids and visit id -1.
     */
    public static final EventVisitDataPart NO_VISIT = new EventVisitDataPart("", "", -1);

    public final int configId;
    public final String appId;
    public final String appVersion;
    public final String userId;
    public final ParentEventTypes parentEventTypes;
    public final String thirdPartyUserId;
    public final String adUserId;
    public final boolean limitAdTracking;
    public final EventVisitDataPart visitData;

    private AppContext(Builder builder) {
        this.configId = builder.configId;
        this.appId = builder.appId;
        this.appVersion = builder.appVersion;
        this.userId = builder.userId;
        this.parentEventTypes = builder.parentEventTypes;
        this.thirdPartyUserId = builder.thirdPartyUserId;
        this.adUserId = builder.adUserId;
        this.limitAdTracking = builder.limitAdTracking;
        this.visitData = builder.visitData;
    }

    public int getConfigId() {
        return configId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getUserId() {
        return userId;
    }

    public ParentEventTypes getParentEventTypes() {
        return parentEventTypes;
    }

    public String getThirdPartyUserId() {
        return thirdPartyUserId;
    }

    /**
     * The advertising id may be sent only when the user has not limited ad tracking.
     */
    public String getAdUserIdIfLimitAdTrackingDisabled() {
        // Examples: setAdInfo("x", false) yields "x", setAdInfo("x", true) yields null, and
        // without setAdInfo the id is null.
        return limitAdTracking ? null : adUserId;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public EventVisitDataPart getVisitData() {
        return visitData;
    }

    public boolean isInVisit() {
        // Delegates to the visit data; setVisitData accepts null and replaces NO_VISIT, and in
        // that case this call throws NullPointerException.
        return visitData.isInVisit();
    }

    @Override
    public String toString() {
        // The ad id and the visit data are left out of this text.
        return "AppContext{" +
                "configId=" + configId +
                ", appId='" + appId + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", userId='" + userId + '\'' +
                ", parentEventTypes=" + parentEventTypes +
                ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
                ", limitAdTracking=" + limitAdTracking +
                '}';
    }

    public static class Builder {
        public final int configId;
        public final String appId;
        public final String appVersion;
        public final String userId;
        public final ParentEventTypes parentEventTypes;
        public String thirdPartyUserId;
        public String adUserId;
        public boolean limitAdTracking;
        /**
         * Events built without setVisitData share the one NO_VISIT instance.
         */
        public EventVisitDataPart visitData = NO_VISIT;

        public Builder(int configId, String appId, String appVersion, String userId, ParentEventTypes parentEventTypes) {
            this.configId = configId;
            this.appId = appId;
            this.appVersion = appVersion;
            this.userId = userId;
            this.parentEventTypes = parentEventTypes;
        }

        public Builder setThirdPartyUserId(String thirdPartyUserId) {
            this.thirdPartyUserId = thirdPartyUserId;
            return this;
        }

        /**
         * The id and the flag are set together, so the limit flag always belongs to the id it
         * applies to.
         */
        public Builder setAdInfo(String adUserId, boolean limitAdTracking) {
            this.adUserId = adUserId;
            this.limitAdTracking = limitAdTracking;
            return this;
        }

        /**
         * For events recorded during a visit.
         */
        public Builder setVisitData(EventVisitDataPart visitData) {
            this.visitData = visitData;
            return this;
        }

        /**
         * Can be called more than once; each result copies the builder's values at that moment, so
         * later setter calls leave earlier results unchanged.
         */
        public AppContext build() {
            return new AppContext(this);
        }
    }
}
