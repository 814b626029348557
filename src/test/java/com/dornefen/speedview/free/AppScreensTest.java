/*
 * Drives the launcher, main and about screens in Robolectric with native graphics. Permissions are
 * granted and stored preferences are set before each activity is built, because the screens read
 * them at startup. GPS fixes are fed through the shadow LocationManager, and the main looper is
 * idled so the listeners run before anything is asserted. The custom views are drawn into a
 * 320×320 bitmap before their fields are read, and one test compares two such bitmaps to detect a
 * change.
 */
package com.dornefen.speedview.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppScreensTest {
  /**
   * The Robolectric application is fresh for each test, so the permissions and preferences set in
   * one test do not carry into the next.
   */
  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
  }

  private void grantLocation() {
    // Grants both fine and background location, the state in which the launcher asks for nothing
    // and the main screen receives fixes.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  private void consent() {
    // Writes the consent flag under the same preferences name and key that the launcher's prefs
    // are read with in the assertions. commit makes the write happen before the activity is built.
    app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
        .putBoolean("hasPrivacyConsent", true).commit();
  }

  @Test
  public void acceptingTheTermsStoresConsentAndAsksForLocation() {
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Idling the main looper after the click lets any work the button posts finish before the
    // stored flag and the permission request are checked.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(launcher.prefs.getBoolean("hasPrivacyConsent", false));
    // The launcher's permission request uses code 50, and the result is delivered back with that
    // same code.
    assertEquals(50, shadowOf(launcher).getLastRequestedPermission().requestCode);

    shadowOf(launcher).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Robolectric does not call onRequestPermissionsResult by itself, so the test grants the
    // permission and then calls it directly to move the launcher on.
    launcher.onRequestPermissionsResult(50, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(launcher.isFinishing());
  }

  @Test
  public void decliningTheTermsClosesTheAppWithoutConsent() {
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(launcher.isFinishing());
    assertFalse(launcher.prefs.getBoolean("hasPrivacyConsent", false));
  }

  @Test
  public void consentedUserWithLocationGoesStraightToTheSpeedometer() {
    consent();
    grantLocation();
    // With consent stored and both permissions granted, setup alone is enough to start
    // MainActivity.
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    assertEquals(MainActivity.class.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withFineLocationOnlyTheLauncherAsksForBackgroundLocation() {
    consent();
    // Only fine location is granted, so the launcher's request on start must be for the background
    // permission.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(launcher).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    launcher.onRequestPermissionsResult(50, new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION},
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(MainActivity.class.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  private static Location fix(float speed) {
    // All fixes share the same position, altitude of 100 m and bearing of 90°, so only the speed
    // and the later latitude change differ between tests.
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(51.5);
    l.setLongitude(-0.12);
    l.setAltitude(100);
    l.setBearing(90);
    l.setSpeed(speed);
    l.setTime(System.currentTimeMillis());
    return l;
  }

  private MainActivity startMain(int gaugeStyle, int unit) {
    grantLocation();
    app.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE).edit()
        .putInt("gaugeStyle", gaugeStyle).putInt("speedUnit", unit).commit();
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private static Bitmap draw(View v) {
    // Layout and draw run at a fixed 320×320 px, so two drawings of the same state compare equal
    // pixel for pixel.
    Bitmap b = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
    v.layout(0, 0, 320, 320);
    v.draw(new Canvas(b));
    return b;
  }

  @Test
  public void gpsFixReadsOnTheBarGaugeInTheChosenUnit() {
    // Gauge style 1 with unit 0 gives the readings checked below in miles per hour and feet.
    MainActivity main = startMain(1, 0);
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).simulateLocation(fix(20f));
    shadowOf(Looper.getMainLooper()).idle();
    draw(main.speedometer);
    // 20 m/s is about 44.7 mph, and the bar gauge shows 44. The 100 m altitude is about 328.08 ft,
    // shown as "328 ft".
    assertEquals(44, main.speedometer.speedValue);
    assertTrue(main.speedometer.unitLabel.startsWith("Elevation: 328 ft"));

    main = startMain(1, 1);
    shadowOf(lm).simulateLocation(fix(20f));
    shadowOf(Looper.getMainLooper()).idle();
    draw(main.speedometer);
    // With unit 1, 20 m/s × 3.6 = 72 km/h.
    assertEquals(72, main.speedometer.speedValue);
  }

  @Test
  public void gpsFixTurnsTheDialNeedle() {
    MainActivity main = startMain(0, 0);
    Bitmap before = draw(main.speedometer);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .simulateLocation(fix(20f));
    shadowOf(Looper.getMainLooper()).idle();
    // Drawing before and after one fix must give different pixels, which shows the dial changes
    // with the speed.
    assertFalse(before.sameAs(draw(main.speedometer)));
  }

  @Test
  public void hudShowsTheSpeedAndItsDetailLines() {
    MainActivity main = startMain(0, 1);
    // Selecting the HUD item both shows the HUD view and stores hudMode, checked before any fix
    // arrives.
    main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_hud));
    assertEquals(View.VISIBLE, main.hud.getVisibility());
    assertTrue(main.prefs.getBoolean("hudMode", false));
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).simulateLocation(fix(20f));
    // Two seconds pass between the fixes. The second fix also gets a fresh elapsed-realtime stamp,
    // so it counts as later than the first.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    Location further = fix(20f);
    further.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
    // Moving 0.01° of latitude from 51.5 to 51.51 covers about 1.11 km, which is the "Distance:
    // 1.1 km" asserted below.
    further.setLatitude(51.51);
    shadowOf(lm).simulateLocation(further);
    shadowOf(Looper.getMainLooper()).idle();
    draw(main.hud);
    assertEquals(72, main.hud.speed);
    assertEquals("Distance: 1.1 km", main.hud.distanceLabel);
    assertEquals("Heading: 90°", main.hud.headingLabel);
    // In metric, elevation is shown in metres, and the heading reads the 90° bearing unchanged.
    assertEquals("Elevation: 100 m", main.hud.elevationLabel);
  }

  @Test
  public void aboutShowsTheVersionAndDisablesEmailWithoutNetwork() throws Exception {
    MainActivity main = startMain(0, 0);
    main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
    Intent about = shadowOf(main).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

    ActivityController<AboutActivity> online = Robolectric.buildActivity(AboutActivity.class, about).setup();
    // The version text and an enabled email button are checked while the default network is
    // present.
    assertEquals("Version 1.0 Free",
        ((TextView) online.get().findViewById(R.id.about_version)).getText().toString());
    assertTrue(online.get().findViewById(R.id.about_email_button).isEnabled());

    // a mail app other than Gmail takes the mail
    ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
    IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
    send.addDataType("plain/text");
    send.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, send);
    // Once activity checking is on, a started intent that no activity resolves throws. Registering
    // the mail activity with an ACTION_SEND filter for "plain/text" lets the email click go
    // through.
    shadowOf(app).checkActivities(true);
    online.get().findViewById(R.id.about_email_button).performClick();
    assertEquals("plain/text", shadowOf(online.get()).getNextStartedActivity().getType());

    android.net.ConnectivityManager cm =
        (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, a freshly built AboutActivity must disable the email button but
    // still show its OK button.
    shadowOf(cm).setActiveNetworkInfo(null);
    AboutActivity offline = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
    assertFalse(offline.findViewById(R.id.about_email_button).isEnabled());
    assertNotEquals(null, offline.findViewById(R.id.about_ok_button));
  }
}
