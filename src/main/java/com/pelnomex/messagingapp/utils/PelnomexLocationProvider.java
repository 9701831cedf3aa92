package com.pelnomex.messagingapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelnomex.messagingapp.app.PelnomexApp;

/**
 * Hands the device's last known location to PelnomexApp.setLocation. The location permission is
 * asked for with request code 1001; the activity forwards the answer to onRequestPermissionsResult.
 */
public class PelnomexLocationProvider {
    private static final String TAG = "PelnomexLocationProvider";
    private static final int REQUEST_CODE_LOCATION = 1001;

    private Activity mActivity;

    public PelnomexLocationProvider(Activity activity) {
        mActivity = activity;
    }

    public void onStart() {
        if (hasPermission()) {
            updateLocation();
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
        mActivity = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_LOCATION && mActivity != null && hasPermission()) {
            updateLocation();
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes the newest last known fix over all providers; nothing is set when there is none.
     */
    @SuppressWarnings("MissingPermission")
    private void updateLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        if (best != null) {
            PelnomexApp.setLocation(best);
        }
    }
}
