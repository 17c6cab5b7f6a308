package se.lornelia.simplegpstest;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * En mycket enkel app som tar emot GPS-punkter och visar dem i en logg på skärmen.
 */
public class MainActivity extends AppCompatActivity {

  // Vyn som visar GPS-loggen
  private TextView texten = null;

  // Formatet vi skriver tid/datum med
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  /**
   * Values are printed with exactly four decimals, e.g. 59.32932 becomes "59.3293" and 18 becomes
   * "18.0000".
   */
  private DecimalFormat decimalFormat = new DecimalFormat("0.0000");
  private LocationManager locationManager;
  MyLocationListener locationListener;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // hitta vyn som visar GPS-loggen
    texten = findViewById(R.id.textView1);
    // töm texten
    texten.setText("");

    // Lite loggning
    print("onCreate");

    // skapa en locationManager
    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // skapa en LocationListener
    locationListener = new MyLocationListener();

    Location latestLocation = getLatestKnownLocation();
    if (latestLocation == null) {
      print("No latest known location.");
    }
    else {
      double latitude = latestLocation.getLatitude();
      double longitude = latestLocation.getLongitude();
      double accuracy = latestLocation.getAccuracy();
      double altitude = latestLocation.getAltitude();

      print("Latest known location from " + dateFormat.format(latestLocation.getTime()) + ": Long " + decimalFormat.format(longitude) + ", lat " + decimalFormat.format(latitude) + ", accuracy " + decimalFormat.format(accuracy) + ", alt " + decimalFormat.format(altitude));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    print("onPause");
    // Every onResume registers the listener again, so it must be removed here. Otherwise updates
    // keep arriving while the activity is in the background.
    locationManager.removeUpdates(locationListener);
  }

  @Override
  protected void onResume() {
    super.onResume();

    print("onResume");

    // Det här krävs om vi kör en nyare version av Android (dvs minst version 23).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      print("Detta är en nyare Android (API " + Build.VERSION.SDK_INT + "), så appen måste begära GPS-rättigheter av användaren.");

      // Har vi tillgång till GPS än? Om inte begär vi det.
      int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
      if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
        print("Har redan GPS-rättigheter.");
      } else {
        // The answer arrives later and separately; the result of this call is not checked here.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4711);
      }
    }
    else {
      print("Detta är en äldre Android (API " + Build.VERSION.SDK_INT + "), så GPS-rättigheterna i AndroidManifest.xml räcker.");
    }

    // Ansök om positionsuppdateringar från GPS, utan krav på minsta tid eller avstånd mellan dem.
    try {
      // requestPermissions does not wait for an answer, so on a first run this call still throws
      // and is caught below. The permission dialog pauses the activity, so onResume runs again
      // after the user answers and the request is retried.
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener);
    } catch(SecurityException e) {
      print("requestLocationUpdates failed because missing permissions: " + e.getMessage());
    }

  }

  /**
   * Skriver ut texten i loggen.
   * @param message Den text som ska skrivas
   */
  private void print(String message) {
    // Sätt in aktuell tidpunkt i meddelandet.
    final String line = dateFormat.format(new Date()) + ": " + message;

    // The view must already be set, so print may only run after findViewById in onCreate. Each
    // call rewrites the whole log with one more line.
    texten.setText(texten.getText() + line + "\n");
    Log.d("**************", line);
    texten.invalidate();
    texten.postInvalidate();
  }

  private Location getLatestKnownLocation() {
    Location latestLocation = null;

    try {
      Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

      if (gpsLocation == null) {
        latestLocation = networkLocation;
      }
      else if (networkLocation != null && networkLocation.getTime() > gpsLocation.getTime()) {
        latestLocation = networkLocation;
      }
      else {
        latestLocation = gpsLocation;
      }
    } catch (SecurityException e) {
      // The result then stays null, so onCreate also prints that no location is known. On API 23
      // and up this happens before permission has been granted.
      print("getLastKnownLocation failed because missing permissions: " + e.getMessage());
    }

    return latestLocation;
  }

  /**
   * Nu skriver vi koden för själva LocationListnern. Med anropen får vi information om nya
   * GPS-positioner, om statusändringar för GPS-mottagaren och liknande.
   */
  private class MyLocationListener implements LocationListener {

    /**
     * Den här metoden kommer att kallas varje gång vi har fått en ny GPS-position.
     *
     * @param location Positionen med bla longitud och latitud
     */
    @Override
    public void onLocationChanged(final Location location) {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();
      double accuracy = location.getAccuracy();
      // A fix without altitude gives 0.0, which prints as "0.0000" just like a real zero.
      double altitude = location.getAltitude(); // Endast angiven om tillgänglig.

      print("Received a GPS location: Long " + decimalFormat.format(longitude) + ", lat " + decimalFormat.format(latitude) + ", accuracy " + decimalFormat.format(accuracy) + ", alt " + decimalFormat.format(altitude));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
      print("GPS provider status changed to " + status);
    }

    @Override
    public void onProviderEnabled(String provider) {
      print("GPS provider enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
      print("GPS provider disabled");
    }
  }

}
