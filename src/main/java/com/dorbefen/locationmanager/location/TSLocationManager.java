/*
 * Wraps the system LocationManager in a process-wide instance built on the application context, so
 * callers share one handle to it.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

public class TSLocationManager {
    private static TSLocationManager instance;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = context.getSystemService(LocationManager.class);
    }

    /**
     * The best enabled provider of the device, or null when none is enabled.
     */
    public String getCurrentLocationProvider() {
        // An empty Criteria sets no requirements, and true limits the choice to providers that are
        // currently enabled.
        return locationManager.getBestProvider(new Criteria(), true);
    }
}
