package app.launcher.terms.dialog;

import android.content.DialogInterface;

import com.dornefen.speedview.free.LauncherActivity;

/**
 * Stores nothing and closes the app, so the terms show again on the next start.
 */
public class DeclineTermsListener implements DialogInterface.OnClickListener {
  private final LauncherActivity activity;

  public DeclineTermsListener(LauncherActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.finishAffinity();
  }
}
