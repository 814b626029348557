package com.talvato.android.quinoa.lib.surveys;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The event library class of a notification
 */
public class SurveyNotificationEvent implements Parcelable {
    /**
     * The platform uses this creator to rebuild events written by writeToParcel.
     */
    public static final Parcelable.Creator<SurveyNotificationEvent> CREATOR = new Parcelable.Creator<SurveyNotificationEvent>() {
        @Override
        public SurveyNotificationEvent createFromParcel(Parcel source) {
            return new SurveyNotificationEvent(source);
        }

        @Override
        public SurveyNotificationEvent[] newArray(int size) {
            return new SurveyNotificationEvent[size];
        }
    };
    /**
     * Gson uses these JSON names when SurveyNotificationEventsManager stores the events in
     * preferences.
     */
    @SerializedName("notification_id")
    public String notificationId;
    @SerializedName("action_id")
    public int actionId;
    @SerializedName("timestamp")
    public long eventTimestamp;
    @SerializedName("redirect_handler")
    public String redirectHandler;

    /**
     * Construct an event  
     * @param notificationId notification id
     * @param actionId action id of the event
     * @param eventTimestamp notification time stamps
     * @param redirectHandler  redirect handler name
     */
    public SurveyNotificationEvent(String notificationId, int actionId, long eventTimestamp, String redirectHandler) {
        this.notificationId = notificationId;
        this.actionId = actionId;
        this.eventTimestamp = eventTimestamp;
        this.redirectHandler = redirectHandler;
    }

    /**
     * Construct an event
     * @param in parcel to read the event from
     */
    public SurveyNotificationEvent(Parcel in) {
        // Read order must match writeToParcel exactly: string, int, long, string. Reordering
        // either side corrupts every field after the change.
        this.notificationId = in.readString();
        this.actionId = in.readInt();
        this.eventTimestamp = in.readLong();
        this.redirectHandler = in.readString();
    }

    /**
     * Describe Events
     * @return always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance never equals a SurveyNotificationEvent.
        if (o == null || SurveyNotificationEvent.class != o.getClass()) return false;

        SurveyNotificationEvent that = (SurveyNotificationEvent) o;

        if (actionId != that.actionId) return false;
        if (eventTimestamp != that.eventTimestamp) return false;
        if (redirectHandler != null ? !redirectHandler.equals(that.redirectHandler) : that.redirectHandler != null)
            return false;
        return notificationId != null ? notificationId.equals(that.notificationId) : that.notificationId == null;

    }

    /**
     * Return event's action
     * @return return the actionID
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * Return current timestamp  
     * @return return the current time stamp of the event
     */
    public long getEventTimestamp() {
        return eventTimestamp;
    }

    /**
     * Return the ID of notification
     * @return return current notification ID
     */
    public String getNotificationId() {
        return notificationId;
    }

    /**
     * Return the redirect handler name of the notification
     * @return return current redirect handler name
     */
    public String getRedirectHandler() {
        return redirectHandler;
    }

    /**
     * Return the tag of the event
     * @return return current tag
     */
    public String getTag() {
        // Joins id, action and timestamp with underscores and leaves out redirectHandler. For
        // example, id "n1", action 2 and timestamp 1500 give "n1_2_1500", and a null id appears as
        // "null".
        return this.notificationId + "_" + this.actionId + "_" + this.eventTimestamp;
    }

    @Override
    public int hashCode() {
        int result = notificationId != null ? notificationId.hashCode() : 0;
        result = 31 * result + actionId;
        // Folds the 64-bit timestamp into 32 bits by XORing its high half into its low half, as
        // Long.hashCode does.
        result = 31 * result + (int) (eventTimestamp ^ (eventTimestamp >>> 32));
        result = 31 * result + (redirectHandler != null ? redirectHandler.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SurveyNotificationEvent{")
                .append("notificationId='").append(getNotificationId()).append('\'')
                .append(", actionId=").append(getActionId())
                .append(", eventTimestamp=").append(getEventTimestamp())
                .append(", redirectHandler='").append(this.redirectHandler).append("'")
                .append('}');
        return stringBuilder.toString();
    }

    /**
     * Write the event into a parcel
     * @param dest  Destination parcel
     * @param flags Flag
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract read back by the Parcel constructor.
        dest.writeString(this.getNotificationId());
        dest.writeInt(this.getActionId());
        dest.writeLong(this.getEventTimestamp());
        dest.writeString(this.getRedirectHandler());
    }
}
