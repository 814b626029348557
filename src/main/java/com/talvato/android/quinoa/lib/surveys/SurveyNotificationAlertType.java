package com.talvato.android.quinoa.lib.surveys;

import android.app.Notification;

import java.util.Locale;

/**
 * Notification alert type definition
 */
public enum SurveyNotificationAlertType {
  DEFAULT_ALL(Notification.DEFAULT_ALL),
  DEFAULT_LIGHTS(Notification.DEFAULT_LIGHTS),
  DEFAULT_SOUND(Notification.DEFAULT_SOUND),
  DEFAULT_VIBRATE(Notification.DEFAULT_VIBRATE);
  
  public int defaults;
  private SurveyNotificationAlertType(int defaults) { this.defaults = defaults; }
  
  /**
   * Return type of Alert
   * @param name name of the alert type, case insensitive
   * @return the matching alert type, or DEFAULT_ALL if none matches
   */
  public static SurveyNotificationAlertType fromName(String name) {
    try {
      // Uppercases with Locale.US so that names containing "i" convert the same way under every
      // device locale.
      return valueOf(name.toUpperCase(Locale.US));
    } catch (Exception e) {      
      return DEFAULT_ALL;
    }    
  }
  
  /**
   * Return alert's default value
   * @return integer represents the alert type
   */
  public int getDefaults() {
    return this.defaults;
  }  
}
