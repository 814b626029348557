/*
 * Decides what happens before MainActivity opens. Without stored consent, and with currentVersion
 * still 0, it shows a terms dialog that cannot be cancelled; its buttons go to AcceptTermsListener
 * and DeclineTermsListener. With consent, it either opens MainActivity at once or walks the
 * permission path. That path runs from requestLocationPermission to onRequestPermissionsResult,
 * then on denial to a snackbar leading to app settings. The returnedFromSettings flag makes
 * onResume check again when the user comes back.
 */
package com.dornefen.speedview.free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import app.launcher.terms.dialog.AcceptTermsListener;
import app.launcher.terms.dialog.DeclineTermsListener;

import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {
  public SharedPreferences prefs;
  public boolean returnedFromSettings = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launcher);
    prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);

    // after consent go on to the location permission, else show the terms
    if (prefs.getBoolean("hasPrivacyConsent", false)) {
      // Without permission, a rationale snackbar is shown if the system asks for one; otherwise
      // the request goes out directly.
      if (hasLocationPermission())
        startMainActivity();
      else if (!showPermissionRationale())
        requestLocationPermission();
    } else if (prefs.getInt("currentVersion", 0) == 0) {
      AlertDialog d = new AlertDialog.Builder(this).setCancelable(false)
          .setTitle(R.string.terms_and_conditions)
          .setMessage(R.string.terms_conditions_text)
          .setPositiveButton(R.string.accept, new AcceptTermsListener(this))
          .setNegativeButton(R.string.decline, new DeclineTermsListener(this))
          .create();
      // The message view is looked up only after show(), so that its TextView exists;
      // LinkMovementMethod makes links in the terms text clickable.
      d.show();
      ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(
          LinkMovementMethod.getInstance());
    }
  }

  /**
   * Returns true when the snackbar was shown, so callers skip their own fallback; its OK action
   * asks for the permission again.
   */
  public final boolean showPermissionRationale() {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
      Snackbar s = Snackbar.make(findViewById(R.id.launcher_activity_root),
          R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE);
      s.setAction(R.string.ok, v -> retryPermissionRequest(LauncherActivity.this)
      );
      ((TextView) ((SnackbarContentLayout) ((ViewGroup) s.getView()).getChildAt(0)).getActionView()).setTextColor(Color.WHITE);
      s.show();
      return true;
    }
    return false;
  }

  public static void retryPermissionRequest(LauncherActivity activity) {
    activity.requestLocationPermission();
  }

  public final void showPermissionDeniedSnackbar() {
    Snackbar s = Snackbar.make(findViewById(R.id.launcher_activity_root),
        R.string.permission_denied_explanation, Snackbar.LENGTH_INDEFINITE);
    s.setAction(R.string.settings, v -> {
      // Set before leaving so that onResume checks the permission again on return.
      returnedFromSettings = true;
      Intent i = new Intent();
      i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      i.setData(Uri.fromParts("package", "com.dornefen.speedview.free", null));
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    });
    ((TextView) ((SnackbarContentLayout) ((ViewGroup) s.getView()).getChildAt(0)).getActionView()).setTextColor(Color.WHITE);
    s.show();
  }

  /*
  Helper Methods
   */

  public boolean hasLocationPermission() {
    // On Android 10 and later, both fine and background location must be granted for this to
    // return true.
    boolean hasForegroundPermission =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      return hasForegroundPermission && ContextCompat.checkSelfPermission(this,
          Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
          PackageManager.PERMISSION_GRANTED;
    else
      return hasForegroundPermission;
  }

  public final void startMainActivity() {
    startActivity(new Intent(LauncherActivity.this, MainActivity.class));
    overridePendingTransition(0, 0);
    finish();
  }

  public final void requestLocationPermission() {
    List<String> l = new ArrayList<>();
    l.add(Manifest.permission.ACCESS_FINE_LOCATION);
    // From Android 10 on, background location is asked for once fine location is granted; the
    // system takes it only in a request of its own.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
      l.set(0, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    // The array always has exactly one entry, and code 50 is matched in
    // onRequestPermissionsResult.
    ActivityCompat.requestPermissions(this, l.toArray(new String[0]), 50);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    if (requestCode == 50) {
      // An empty result array, as from an interrupted request, does nothing. Only the first result
      // is checked, and a grant opens MainActivity without calling hasLocationPermission.
      if (grantResults.length > 0) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // start main activity
          startMainActivity();
        } else {
          showPermissionDeniedSnackbar();
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (returnedFromSettings) {
      // The flag is cleared first, so later resumes do not repeat the check.
      returnedFromSettings = false;
      if (hasLocationPermission())
        startMainActivity();
      else if (!showPermissionRationale())
        showPermissionDeniedSnackbar();
    }
  }
}
