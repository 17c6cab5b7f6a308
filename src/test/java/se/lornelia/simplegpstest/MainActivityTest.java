/*
 * Robolectric tests that drive MainActivity through its lifecycle and check the text log it writes
 * into its TextView. Each test resolves the launcher intent and builds an activity controller. It
 * may first grant the fine-location permission or seed last-known fixes on the shadow
 * LocationManager, then advance the lifecycle. Simulated fixes and provider events go through that
 * shadow, and the main looper is idled so queued callbacks run before the log is read.
 */
package se.lornelia.simplegpstest;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLocationManager;

/** Starts MainActivity as the launcher does, from the app's own manifest and resources. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow of the application's LocationManager lets tests seed last-known fixes, simulate new
   * ones and inspect registered listeners.
   */
  private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));

  private ActivityController<MainActivity> launch() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails early if the manifest's launcher entry names another activity, so every test opens the
    // screen a user would see.
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, launcher);
  }

  /**
   * Log lines carry a prefix before their message, so assertions match from ": " onward rather
   * than whole lines.
   */
  private static String log(ActivityController<MainActivity> activity) {
    return ((TextView) activity.get().findViewById(R.id.textView1)).getText().toString();
  }

  /**
   * Latitude, accuracy and altitude are fixed so the logged text is predictable; for example
   * 59.32932 is logged as lat 59.3293 with four decimals. Time and longitude vary so tests can
   * tell fixes apart.
   */
  private static Location fix(String provider, long time, double longitude) {
    Location location = new Location(provider);
    location.setTime(time);
    location.setLatitude(59.32932);
    location.setLongitude(longitude);
    location.setAccuracy(5f);
    location.setAltitude(12.5);
    return location;
  }

  private void send(Location location) {
    gps.simulateLocation(location);
    // Runs the callbacks posted for the simulated fix before the caller reads the log.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void opensTheLogScreenWithOnCreateFirst() {
    String[] lines = log(launch().create()).split("\n");
    assertTrue(lines[0].endsWith(": onCreate"));
    assertTrue(lines[1].endsWith(": No latest known location."));
  }

  @Test
  public void showsTheNewerOfTheLastKnownFixesAtStart() {
    // The network fix is newer (2,000,000 ms against 1,000,000 ms), so its longitude 11.9700 and
    // its time are expected in the log.
    gps.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 1_000_000L, 18.0686));
    gps.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 2_000_000L, 11.97));
    String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(2_000_000L);
    assertTrue(log(launch().create()).contains(
        ": Latest known location from " + at + ": Long 11.9700, lat 59.3293, accuracy 5.0000, alt 12.5000\n"));

    // Making the network fix older (500,000 ms) makes the GPS fix the one logged; clearing GPS
    // then leaves the network fix as the only one.
    gps.setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 500_000L, 11.97));
    assertTrue(log(launch().create()).contains(": Long 18.0686"));
    gps.setLastKnownLocation(GPS_PROVIDER, null);
    assertTrue(log(launch().create()).contains(": Long 11.9700"));
  }

  @Test
  public void resumeWithPermissionSubscribesToGps() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    // setup() runs create, start, resume and visible, so onResume has already logged.
    String log = log(launch().setup());
    assertTrue(log.contains(": onResume\n"));
    assertTrue(log.contains(": Har redan GPS-rättigheter.\n"));
    // Exactly one GPS listener shows that resume registered once.
    assertEquals(1, gps.getLocationUpdateListeners(GPS_PROVIDER).size());
  }

  @Test
  public void resumeWithoutPermissionRequestsIt() {
    ActivityController<MainActivity> activity = launch().setup();
    PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
    assertEquals(4711, request.requestCode);
    assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // Without the grant, the already-permitted line must not be logged.
    assertFalse(log(activity).contains("Har redan GPS-rättigheter."));
  }

  @Test
  public void logsEachFixAndProviderEvent() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    ActivityController<MainActivity> activity = launch().setup();
    send(fix(GPS_PROVIDER, 3_000_000L, 18.0));
    gps.setProviderEnabled(GPS_PROVIDER, false);
    gps.setProviderEnabled(GPS_PROVIDER, true);
    // The listener is called directly with status 2, then the looper is idled so any posted
    // logging runs.
    gps.getLocationUpdateListeners(GPS_PROVIDER).get(0).onStatusChanged(GPS_PROVIDER, 2, null);
    shadowOf(Looper.getMainLooper()).idle();
    String log = log(activity);
    assertTrue(log.contains(": Received a GPS location: Long 18.0000, lat 59.3293, accuracy 5.0000, alt 12.5000\n"));
    assertTrue(log.contains(": GPS provider disabled\n"));
    assertTrue(log.contains(": GPS provider enabled\n"));
    assertTrue(log.contains(": GPS provider status changed to 2\n"));
  }

  @Test
  public void logsNoFixWhilePausedAndResubscribesOnResume() {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    ActivityController<MainActivity> activity = launch().setup().pause();
    send(fix(GPS_PROVIDER, 3_000_000L, 18.0));
    // A fix sent while paused must not be logged, so onPause stays the last entry.
    assertTrue(log(activity).endsWith(": onPause\n"));

    activity.resume();
    // A fix sent after resume must be logged, which shows the activity subscribes again.
    send(fix(GPS_PROVIDER, 4_000_000L, 18.0));
    assertTrue(log(activity).contains(": Received a GPS location: Long 18.0000"));
  }
}
