/*
 * Gives an activity the checks and actions that web geolocation needs: whether fine location
 * permission is held, asking for both location permissions, whether the GPS provider is on, and
 * sending the user to the system location settings.
 */
package com.pelvitia.webviewframework;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

class MyLocation {

    static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private final Activity activity;

    MyLocation(Activity activity) {
        this.activity = activity;
    }

    boolean isPermissionGranted() {
        // Only fine location is checked, even though both permissions are requested.
        return  ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermission() {
        // The outcome arrives in the activity's permission result callback under this request
        // code.
        ActivityCompat.requestPermissions(activity, REQUIRED_PERMISSIONS, Constants.REQUEST_CODE_LOCATION);
    }

    boolean isEnabled() {
        // Any failure, such as a missing location service, is reported as disabled.
        try {
            LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    void enableWithUser() {
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(myIntent);
    }
}
