/*
 * Gives callers the device position in two ways. requestLocation makes a one-shot request and
 * reports a TSLocation or an error code to a TSLocationCallback. setUpdates registers continuous
 * updates with the platform LocationManager. Each update goes through onLocation, which adds the
 * distance from the previous fix to the config's odometer, stores the location when the config
 * allows it and posts it on EventBus. The listener and the previous fix are static state shared by
 * the synchronized methods, and setUpdates always removes the old listener first, so at most one
 * registration is live.
 */
package com.dorbefen.locationmanager.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Current position and continuous location updates from the device's provider.
 */
public class TrackingService {
    /**
     * Error codes handed to TSLocationCallback.onError: 1 when neither location permission is
     * granted, 2 when there is no current provider or the fix comes back null.
     */
    public static final int PERMISSION_DENIED = 1;
    public static final int POSITION_UNAVAILABLE = 2;
    /**
     * Minimum time between continuous updates; the minimum distance passed with it is 0 m, so
     * distance adds no filter.
     */
    private static final long UPDATE_INTERVAL_MS = 1000L;

    /**
     * The live update registration, or null while updates are off. previous is the last fix
     * onLocation saw and is cleared with it, so the gap across a restart is never counted as
     * distance travelled.
     */
    private static LocationListener listener;
    private static Location previous;

    /**
     * Asks the current provider for the device's position.
     */
    public static void requestLocation(Context context, TSLocationCallback callback) {
        if (!hasPermission(context)) {
            callback.onError(PERMISSION_DENIED);
            return;
        }
        String provider = TSLocationManager.getInstance(context).getCurrentLocationProvider();
        if (provider == null) {
            callback.onError(POSITION_UNAVAILABLE);
            return;
        }
        // getCurrentLocation needs API 30 or later and gets no cancellation signal here. Its
        // consumer runs on the main executor, so the callback arrives on the main thread. Unlike
        // onLocation, this path passes the provider name to TSLocation.
        context.getSystemService(LocationManager.class).getCurrentLocation(provider, null, context.getMainExecutor(), location -> {
            if (location == null) {
                callback.onError(POSITION_UNAVAILABLE);
            } else {
                callback.onLocation(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), provider));
            }
        });
    }

    /**
     * Mode 1 tracks continuously, mode 0 (geofences only) stops the updates; then answers like requestLocation.
     */
    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        // Any mode other than 1 stops the updates, not only 0, and the position is requested in
        // either case.
        setUpdates(context, trackingMode == 1);
        requestLocation(context, callback);
    }

    /**
     * Starts or stops the continuous updates.
     */
    public static synchronized void setUpdates(Context context, boolean on) {
        // The listener lambda below keeps this application context rather than the caller's, so a
        // registration that outlives the caller does not hold on to it.
        Context appContext = context.getApplicationContext();
        LocationManager locationManager = appContext.getSystemService(LocationManager.class);
        // Removal comes first on every call. Calling with on true twice therefore replaces the
        // registration instead of adding a second one, and turning updates off also forgets the
        // previous fix.
        if (listener != null) {
            locationManager.removeUpdates(listener);
            listener = null;
            previous = null;
        }
        // Without permission or a provider, this returns with updates off and reports nothing.
        // changeTrackingMode still surfaces the error through the requestLocation that follows.
        if (!on || !hasPermission(appContext)) {
            return;
        }
        String provider = TSLocationManager.getInstance(appContext).getCurrentLocationProvider();
        if (provider == null) {
            return;
        }
        listener = location -> onLocation(appContext, location);
        // Fixes arrive on the main looper, so onLocation runs on the main thread.
        locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, listener, Looper.getMainLooper());
    }

    private static synchronized void onLocation(Context context, Location location) {
        TSConfig config = TSConfig.getInstance(context);
        // Location.distanceTo gives metres; for example, fixes 12 m and then 8 m apart raise the
        // odometer by 20. The first fix after a start only sets previous.
        if (previous != null) {
            config.setOdometer(config.getOdometer() + previous.distanceTo(location));
        }
        previous = location;
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
        // Storage depends on shouldPersist, but the EventBus post below happens for each fix
        // either way.
        if (config.shouldPersist(tsLocation)) {
            LocationDAO.getInstance(context).persist(tsLocation);
        }
        EventBus.getDefault().post(tsLocation);
    }

    private static boolean hasPermission(Context context) {
        // Either fine or coarse permission is enough.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
