/*
 * Reports whether GPS or network location is turned on, and returns the last known location, using
 * a LocationManager fetched lazily and only once fine location permission is granted.
 * checkLocationServices reads both providers. On devices with GPS hardware where GPS is off, it
 * shows a dialog that either opens the location settings or, if declined, stops further GPS reads
 * and prompts for the rest of the singleton's life. getCurrentLocation prefers the GPS fix and
 * falls back to the network one. The listener callbacks only record that an update arrived.
 */
package com.ba.mobile.android.primo.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.ba.mobile.android.primo.PrimoApplication;
import com.ba.mobile.android.primo.permission.PermissionManager;
import com.primo.mobile.android.app.R;

public class LocationHelper implements LocationListener {

    private static final String TAG = LocationHelper.class.getSimpleName();

    private static LocationHelper instance;

    protected LocationManager locationManager;

    /**
     * The application context is taken once in the constructor and used for resources, hardware
     * features and system services; the dialog itself is built on the Activity passed in.
     */
    private final Context context;

    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    @SuppressWarnings("unused")
    private boolean settingsPrompted = false;
    public boolean locationChanged = false;

    private boolean promptDeclined = false;

    /**
     * Default constructor
     */
    private LocationHelper() {
        context = PrimoApplication.getInstance().getApplicationContext();
    }

    /**
     * Return singleton instance for this class
     */
    public static synchronized LocationHelper getInstance() {

        if (instance == null) {

            instance = new LocationHelper();
        }

        return instance;
    }

    /**
     * Check for location services info
     */
    public boolean checkLocationServices(Activity activity) {

        boolean enabled = false;

        try {

            // While permission isn't granted locationManager stays null, so each call asks for it
            // again through getLocationManager.
            if (locationManager == null) {

                locationManager = getLocationManager();
            }

            if (locationManager != null) {

                boolean hasGps = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);

                // After a decline gpsEnabled stays false, so only the network provider counts.
                // Example: declined with network on gives true and no dialog. Not declined, with
                // GPS off and network on, gives true and shows the dialog.
                if (!promptDeclined) {

                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }

                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gpsEnabled || networkEnabled) {

                    enabled = true;
                }

                if (hasGps && !promptDeclined && !gpsEnabled) {

                    showEnableLocationDialog(activity); // ask to enable GPS

                }

            } else {

                // Without a manager both flags are cleared and the method returns false.
                gpsEnabled = false;
                networkEnabled = false;
            }

        } catch (Exception e) {

            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getLocationServicesInfo", e);
        }

        return enabled;
    }


    public Location getCurrentLocation () {

        Location location = null;

        try {

            if (locationManager == null) {

                locationManager = getLocationManager();
            }

            if (locationManager != null) {

                // Returns null if there is no manager or neither provider has a cached fix; a
                // SecurityException is logged and also gives null.
                location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );

                if (location == null) {

                    location = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
                }
            }

        } catch (SecurityException e) {

            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getCurrentLocation", e);
        }

        return location;
    }

    /**
     * Get a LocationManager instance
     */
    private LocationManager getLocationManager() {

        LocationManager locationManager = null;

        try {

            // The manager is fetched only when requestFineLocationPermission returns true;
            // otherwise, or if anything throws, null is returned.
            if (PermissionManager.getInstance().requestFineLocationPermission(PrimoApplication.getInstance().getCurrentActivity(), 143, null)) {

                locationManager = (LocationManager) this.context.getSystemService(Activity.LOCATION_SERVICE);
            }

        } catch (Exception e) {

            LogManager.getInstance().logWithError(Log.DEBUG, TAG, "getLocationManager", e);
        }

        return locationManager;
    }


    private void showEnableLocationDialog( final Activity activity ) {

        AlertDialog.Builder builder = new AlertDialog.Builder( activity );

        builder.setTitle( this.context.getResources().getString( R.string.location_dialog_title) );
        builder.setIcon( null );
        builder.setMessage( this.context.getResources().getString( R.string.location_dialog_text) );
        builder.setPositiveButton( this.context.getResources().getString( R.string.location_dialog_btn_positive),new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {

                        // The positive button leaves the flags unchanged, so the next check reads
                        // the GPS provider again and prompts again if GPS is still off.
                        Intent intent = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                        PrimoApplication.getInstance().startIntent(activity, intent);
                    }
                } );

        builder.setNegativeButton( this.context.getResources().getString( R.string.location_dialog_btn_negative), new DialogInterface.OnClickListener() {

                    public void onClick( DialogInterface dialog, int which ) {

                        // Declining clears gpsEnabled and sets promptDeclined, so later checks
                        // neither read the GPS provider again nor prompt.
                        gpsEnabled = false;
                        promptDeclined = true;
                        dialog.cancel();

                    }

                } );

        builder.show();
    }

    @Override
    public void onLocationChanged(Location location) {

        // Only sets the public flag; nothing in this class clears it.
        this.locationChanged = true;
    }

    @Override
    public void onProviderDisabled(String provider) {


    }

    @Override
    public void onProviderEnabled(String provider) {


    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {


    }

}
