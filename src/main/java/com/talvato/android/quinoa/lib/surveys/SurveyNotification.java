package com.talvato.android.quinoa.lib.surveys;

import com.google.gson.annotations.SerializedName;

/**
 * Notification item definition class
 */
public class SurveyNotification {
  /**
   * Gson fills these fields from the JSON keys named in the annotations. A key absent from the
   * JSON leaves its field null.
   */
  @SerializedName("id")
  public String id;
  @SerializedName("title")
  public String title;
  @SerializedName("text")
  public String text;
  @SerializedName("url")
  public String url;
  @SerializedName("interval")
  public Long interval;
  @SerializedName("redirect_handler")
  public String redirectHandler;
  @SerializedName("project_id")
  public String projectId;
  @SerializedName("length_of_interview")
  public Integer lengthOfInterview;
  @SerializedName("third_party_user_id")
  public String thirdPartyUserId;

  /**
   * Construct a notification item
   * @param id notification ID
   * @param title notification Title
   * @param text notification text 
   * @param url url of the notification
   * @param interval interval for a given notification
   * @param redirectHandler Redirect handler name
   */
  public SurveyNotification(String id,
                            String title,
                            String text,
                            String url,
                            Long interval,
                            String redirectHandler) {
    this.id = id;
    this.title = title;
    this.text = text;
    this.url = url;
    this.interval = interval;
    this.redirectHandler = redirectHandler;
    // Without project data the interview length is -1 and the project and third-party user ids are
    // null. This -1 differs from the 0 that SurveyNotificationStore.load falls back to when the
    // key is missing.
    this.projectId = null;
    this.lengthOfInterview = -1;
    this.thirdPartyUserId = null;
  }

  /**
   * Construct a notification item
   * @param id notification ID
   * @param title notification Title
   * @param text notification text
   * @param url url of the notification
   * @param interval interval for a given notification
   * @param redirectHandler Redirect handler name
   * @param projectId the project ID
   * @param lengthOfInterview length of the interview
   * @param thirdPartyUserId user id
   */
  public SurveyNotification(String id,
                            String title,
                            String text,
                            String url,
                            Long interval,
                            String redirectHandler,
                            String projectId,
                            Integer lengthOfInterview,
                            String thirdPartyUserId) {
    this.id = id;
    this.title = title;
    this.text = text;
    this.url = url;
    this.interval = interval;
    this.redirectHandler = redirectHandler;
    this.projectId = projectId;
    this.lengthOfInterview = lengthOfInterview;
    this.thirdPartyUserId = thirdPartyUserId;
  }

  /**
   * Equality covers all nine fields, redirectHandler included. hashCode mixes the same nine
   * fields, so the two stay consistent.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SurveyNotification)) return false;

    SurveyNotification that = (SurveyNotification) o;

    // Each check uses equals when this side is non-null; otherwise it requires the other side to
    // be null as well.
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;
    if (text != null ? !text.equals(that.text) : that.text != null) return false;
    if (url != null ? !url.equals(that.url) : that.url != null) return false;
    if (interval != null ? !interval.equals(that.interval) : that.interval != null) return false;
    if (projectId != null ? !projectId.equals(that.projectId) : that.projectId != null) return false;
    if (lengthOfInterview != null ? !lengthOfInterview.equals(that.lengthOfInterview) : that.lengthOfInterview != null)
      return false;
    if (thirdPartyUserId != null ? !thirdPartyUserId.equals(that.thirdPartyUserId) : that.thirdPartyUserId != null) return false;
    return redirectHandler != null ? redirectHandler.equals(that.redirectHandler) : that.redirectHandler == null;
  }

  /**
   * Return the ID of the notification
   * @return return id of the notification
   */
  public String getId() {
    return id;
  }

  /**
   * Return the interval of the notification
   * @return return interval for a given notification
   */
  public Long getInterval() {
    return interval;
  }

  /**
   * Return the interview length of a given interview
   * @return return the interview length
   */
  public Integer getLengthOfInterview() { return lengthOfInterview; }

  /**
   * Return the project ID
   * @return return project id
   */
  public String getProjectId() { return projectId; }

  /**
   * Return the redirect handler of the notification
   * @return return redirect handler
   */
  public String getRedirectHandler() {
    return redirectHandler;
  }

  /**
   * Return text of the notification item
   * @return return text of the item
   */
  public String getText() {
    return text;
  }

  /**
   * Get the user ID
   * @return return the user id
   */
  public String getThirdPartyUserId() {
    return thirdPartyUserId;
  }

  /**
   * Return notification title
   * @return notification Title
   */
  public String getTitle() {
    return title;
  }

  /**
   * Returns the URL of the notification
   * @return URL string
   */
  public String getUrl() {
    return url;
  }

  /**
   * Return the Hash code for SurveyNotification object
   * @return returns the hash key value for the SurveyNotification object
   */
  @Override
  public int hashCode() {
    // Each field is folded in with the usual multiplier of 31, and null fields count as 0. The
    // field order differs from equals, which does not affect consistency.
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (interval != null ? interval.hashCode() : 0);
    result = 31 * result + (redirectHandler != null ? redirectHandler.hashCode() : 0);
    result = 31 * result + (projectId != null ? projectId.hashCode() : 0);
    result = 31 * result + (lengthOfInterview != null ? lengthOfInterview.hashCode() : 0);
    result = 31 * result + (thirdPartyUserId != null ? thirdPartyUserId.hashCode() : 0);
    return result;
  }

  /**
   * Set the ID of the notification
   * @param id the ID of the notification
   */
  public void setId(String id) {
    // Setters change fields used by equals and hashCode. Changing an instance held in a HashSet,
    // or used as a map key, leaves it in the bucket of its old hash.
    this.id = id;
  }

  /**
   * Set Interview length for the project
   * @param lengthOfInterview the interview length for the project
   */
  public void setLengthOfInterview(int lengthOfInterview) {
    // Takes a primitive int, so only the constructor or Gson can set the length to null.
    this.lengthOfInterview = lengthOfInterview;
  }

  /**
   * Set Project ID
   * @param projectId the Project ID
   */
  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  /**
   * Set text for the notification
   * @param text the notification text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Set the third party user ID of the notification
   * @param thirdPartyUserId the third party user ID
   */
  public void setThirdPartyUserId(String thirdPartyUserId) {
    this.thirdPartyUserId = thirdPartyUserId;
  }

  /**
   * Set Title of the notification
   * @param title notification Title
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Set url for the notification
   * @param url url of the notification
   */
  public void setUrl(String url) {
    this.url = url;
  }

  /**
   *
   * @return returns SurveyNotification object to string
   */
  @Override
  public String toString() {
    return "SurveyNotification{" +
            "id='" + id + '\'' +
            ", title='" + title + '\'' +
            ", text='" + text + '\'' +
            ", url='" + url + '\'' +
            ", interval=" + interval +
            ", redirectHandler='" + redirectHandler + '\'' +
            ", projectId='" + projectId + '\'' +
            ", lengthOfInterview='" + lengthOfInterview + '\'' +
            ", thirdPartyUserId='" + thirdPartyUserId + '\'' +
            '}';
  }
}
