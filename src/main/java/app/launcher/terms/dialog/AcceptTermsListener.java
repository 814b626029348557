package app.launcher.terms.dialog;

import android.content.DialogInterface;

import com.dornefen.speedview.free.LauncherActivity;

/**
 * Stores the consent, then goes on to the location permission as LauncherActivity.onCreate does
 * once consent is stored.
 */
public class AcceptTermsListener implements DialogInterface.OnClickListener {
  private final LauncherActivity activity;

  public AcceptTermsListener(LauncherActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.prefs.edit().putBoolean("hasPrivacyConsent", true).apply();
    if (activity.hasLocationPermission())
      activity.startMainActivity();
    else if (!activity.showPermissionRationale())
      activity.requestLocationPermission();
  }
}
