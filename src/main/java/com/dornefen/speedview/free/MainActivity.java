/*
 * Shows live GPS speed on either the gauge view or the HUD view, as hudMode picks. onCreate sets
 * the static settings from preferences before it inflates the layout, so they hold their stored
 * values by the time the views are created. onResume and onPause start and stop GPS updates. Each
 * fix adds to the distance, builds the label texts, passes speed and limit to both views and
 * redraws them. The menu opens the about screen or toggles the HUD and stores the choice.
 */
package com.dornefen.speedview.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.talvato.android.quinoa.lib.Sense360;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The speedometer screen. Its static fields are the app's settings, loaded from the "PrefsFile"
 * preferences; the views and AboutActivity read them from here.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {
  /**
   * Only showBackground starts as true; lockOrientation and fullScreen start false until
   * loadSettings runs.
   */
  public static boolean lockOrientation, fullScreen, showBackground = true;
  /** 0 portrait, 1 landscape, 3 reverse landscape. */
  public static int orientation;
  public static String versionName = "";
  /**
   * Display density, the pixels per dp, taken from the resources in loadSettings.
   */
  public static float scaleFactor = 1f;
  /** 0 mph, 1 km/h, 2 knots. */
  public static int speedUnit;
  public static boolean overspeedAlert, useThemeColors, mirrorMode, mirrorShowDetails, tallLayout;
  public static boolean showDetails = true;
  public static int overspeedColor = Color.RED, themeTextColor = Color.WHITE,
      themeSecondaryTextColor = Color.LTGRAY, speedColor = Color.WHITE;
  /** Gauge style: 0 dial, 1 bar, 2 hybrid, 3 legacy. */
  public static int gaugeStyle;
  /** Dial colour: 0 gray, 1 red, 2 green, 3 blue. */
  public static int dialColor;
  /** Alternate dial. */
  public static boolean alternateDial;
  /** Bar gauge label: 3 elevation, 4 accuracy, 5 local time. */
  public static int barLabel = 3;
  /** Bar, ring and arc colour. */
  public static int gaugeColor = 0xFF33B5E5;
  /** Unit captions, indexed by speedUnit. */
  public static String[] unitCaptions = {"mph", "km/h", "knots"};
  /** Custom bar gauge maximum on or off, and its value. */
  public static boolean customMax;
  public static int customMaxValue = 150;

  /**
   * Set in onCreate before loadSettings, which reads every setting from it.
   */
  public SharedPreferences prefs;
  public SpeedometerView speedometer;
  public HudMode hud;
  public boolean hudMode;
  /**
   * Read with a default of 65, then copied into both views on every fix.
   */
  public int speedLimit;
  /** Metres travelled since the screen opened. */
  public float distance;
  /**
   * Null until the first fix, so that fix adds no distance and only later fixes add the step from
   * the previous one.
   */
  public Location lastLocation;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be assigned before loadSettings, which reads through this field.
    prefs = getSharedPreferences("PrefsFile", MODE_PRIVATE);
    loadSettings();
    setContentView(R.layout.activity_main);
    speedometer = findViewById(R.id.speedometer);
    hud = findViewById(R.id.hud);
    speedometer.updateDial();
    speedometer.updateLabel();
    showGauge();
    // LauncherActivity opens this screen only after consent and the location permission
    Sense360.start(this, true);
  }

  public void loadSettings() {
    try {
      // Falls back to an empty string when the package lookup fails, so versionName is never left
      // null by this method.
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "";
    }
    // Re-read on each create, so a density change picked up by a recreated activity reaches the
    // static field.
    scaleFactor = getResources().getDisplayMetrics().density;
    lockOrientation = prefs.getBoolean("lockOrientation", false);
    orientation = prefs.getInt("orientation", 0);
    fullScreen = prefs.getBoolean("fullScreen", false);
    showBackground = prefs.getBoolean("showBackground", true);
    speedUnit = prefs.getInt("speedUnit", 0);
    overspeedAlert = prefs.getBoolean("overspeedAlert", false);
    overspeedColor = prefs.getInt("overspeedColor", Color.RED);
    useThemeColors = prefs.getBoolean("useThemeColors", false);
    themeTextColor = prefs.getInt("themeTextColor", Color.WHITE);
    themeSecondaryTextColor = prefs.getInt("themeSecondaryTextColor", Color.LTGRAY);
    speedColor = prefs.getInt("speedColor", Color.WHITE);
    mirrorMode = prefs.getBoolean("mirrorMode", false);
    mirrorShowDetails = prefs.getBoolean("mirrorShowDetails", false);
    tallLayout = prefs.getBoolean("tallLayout", false);
    showDetails = prefs.getBoolean("showDetails", true);
    gaugeStyle = prefs.getInt("gaugeStyle", 0);
    dialColor = prefs.getInt("dialColor", 0);
    alternateDial = prefs.getBoolean("alternateDial", false);
    barLabel = prefs.getInt("barLabel", 3);
    gaugeColor = prefs.getInt("gaugeColor", 0xFF33B5E5);
    customMax = prefs.getBoolean("customMax", false);
    customMaxValue = prefs.getInt("customMaxValue", 150);
    // speedLimit and hudMode are instance fields, so each new screen reads them again; the rest
    // are shared statics.
    speedLimit = prefs.getInt("speedLimit", 65);
    hudMode = prefs.getBoolean("hudMode", false);
  }

  public void showGauge() {
    // Exactly one of the two views is visible, and the HUD shows only when hudMode is true.
    speedometer.setVisibility(hudMode ? View.GONE : View.VISIBLE);
    hud.setVisibility(hudMode ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onResume() {
    // Asks for GPS fixes at a minimum interval of 1000 ms and 0 m, so updates keep coming while
    // standing still. The matching removeUpdates in onPause stops fixes while the screen is
    // hidden.
    super.onResume();
    ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
        .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
  }

  @Override
  public void onPause() {
    super.onPause();
    ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
  }

  @Override
  public void onLocationChanged(Location location) {
    // distanceTo gives the straight-line metres between the two fixes, so distance is a sum of
    // those steps.
    if (lastLocation != null)
      distance += lastLocation.distanceTo(location);
    lastLocation = location;
    // Any unit other than mph (speedUnit 0) counts as metric for elevation and accuracy.
    boolean metric = speedUnit != 0;
    // distance in miles, kilometres or nautical miles; elevation in feet or metres
    float distanceInUnit = distance / (speedUnit == 0 ? 1609.344f : speedUnit == 1 ? 1000f : 1852f);
    // Rounded to whole units. For example, 100 m of altitude with mph chosen gives 100 × 3.2808 =
    // 328.08, shown as "328 ft".
    String elevation = Math.round(metric ? location.getAltitude() : location.getAltitude() * 3.2808) + (metric ? " m" : " ft");
    // The distance is formatted with Locale.US so the decimal mark is always a point; 3218.688 m
    // in mph gives 3218.688 / 1609.344 = 2.0, shown as "2.0 mi". speedUnit must be 0, 1 or 2, or
    // indexing the suffix array throws.
    hud.setLabels(
        getString(R.string.distance) + ": " + String.format(Locale.US, "%.1f", distanceInUnit) + " " + new String[] {"mi", "km", "nm"}[speedUnit],
        getString(R.string.heading) + ": " + Math.round(location.getBearing()) + "°",
        getString(R.string.elevation) + ": " + elevation);
    // Any barLabel other than 3, 4 or 5 leaves the gauge's unit label as it was.
    switch (barLabel) {
      case 3:
        speedometer.setUnitLabel(getString(R.string.elevation) + ": " + elevation);
        break;
      case 4:
        // Accuracy gets the same metre or foot conversion and rounding as elevation.
        speedometer.setUnitLabel(getString(R.string.accuracy) + ": " + Math.round(metric ? location.getAccuracy() : location.getAccuracy() * 3.2808) + (metric ? " m" : " ft"));
        break;
      case 5:
        // Uses the fix's own timestamp, in the device locale's short time format, not the time the
        // label is drawn.
        speedometer.setUnitLabel(getString(R.string.local_time) + ": " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(location.getTime())));
        break;
    }
    speedometer.speedLimit = speedLimit;
    hud.setSpeedLimit(speedLimit);
    // location.getSpeed() is in metres per second, and both views get the same raw value.
    speedometer.rawSpeed = location.getSpeed();
    hud.rawSpeed = location.getSpeed();
    // invalidate only schedules a redraw, so both views draw with the fields just set.
    speedometer.invalidate();
    hud.invalidate();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_about) {
      startActivity(new Intent(this, AboutActivity.class));
      return true;
    }
    if (item.getItemId() == R.id.menu_hud) {
      // The toggle is stored with apply, which writes in the background, and then shows the
      // matching view at once.
      hudMode = !hudMode;
      prefs.edit().putBoolean("hudMode", hudMode).apply();
      showGauge();
      return true;
    }
    // Any other item goes to the default handling.
    return super.onOptionsItemSelected(item);
  }
}
