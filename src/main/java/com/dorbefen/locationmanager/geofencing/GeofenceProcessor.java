/*
 * Handles one Play Services geofence transition as soon as the processor is built. It plays a
 * debug sound for the transition type, logs the triggering geofence ids, adds odometer, battery
 * and motion values to the triggering location, and posts that location on the EventBus. For each
 * triggering geofence found in the local geofence store, it builds a GeofenceEvent, hands its
 * location to persistLocation and posts the event. Every path ends by scheduling stopAfterDelay,
 * which ends the background task identified by taskId.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceProcessor {
    public static String tag = Application.JCx("");

    private Context context;
    private int taskId;

    /**
     * All processing runs inside the constructor, so context and taskId must be assigned before
     * handleGeofenceEvent is called.
     */
    public GeofenceProcessor(Context ctx, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = ctx;

        handleGeofenceEvent(event);
    }

    /**
     * Posts to the main looper, so the background task is stopped delay milliseconds later on the
     * main thread, not on the caller's thread.
     */
    private void stopAfterDelay(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(tag + Application.JCx(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    /**
     * Reuses the location's existing extras when it has any, and otherwise starts a new Bundle; in
     * both cases the bundle is set back on the location at the end.
     */
    private void applyLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.JCx(""), Application.JCx(""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.JCx(""), odometer);

        // Registering a null receiver returns the current sticky battery intent without keeping
        // any receiver registered.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.JCx("")));
        if (batteryIntent != null) {
            // The cast to float happens before the division, so a level of 45 on a scale of 100
            // gives 0.45 rather than 0; if both extras are missing, -1/-1 gives 1.0.
            float batteryLevel = (float) batteryIntent.getIntExtra(Application.JCx(""), -1)/ batteryIntent.getIntExtra(Application.JCx(""), -1);
            extras.putFloat(Application.JCx(""), batteryLevel);

            int status = batteryIntent.getIntExtra(Application.JCx(""), -1);
            // A full battery is counted as charging as well.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.JCx(""), isCharging);
        }
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent event) {
        String trigger = Application.JCx("");
        // Transitions other than enter, exit or dwell keep the default trigger string and play an
        // empty debug sound.
        switch(event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                trigger = Application.JCx("");
                TSMediaPlayer.getInstance().debug(context, Application.JCx(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                trigger = Application.JCx("");
                TSMediaPlayer.getInstance().debug(context, Application.JCx(""));
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                trigger = Application.JCx("");
                TSMediaPlayer.getInstance().debug(context, Application.JCx(""));
                break;
            default:
                TSMediaPlayer.getInstance().debug(context, "");
                break;
        }
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(TSLog.header(Application.JCx("") + trigger));

        // Adds one log row per triggering geofence, so the header is followed by the full id list.
        for (Geofence geofence : event.getTriggeringGeofences()) {
            logBuilder.append(TSLog.boxRow(geofence.getRequestId()));
        }
        logBuilder.append(Application.JCx(""));
        TSLog.logger.info(logBuilder.toString());


        Location location = event.getTriggeringLocation();
        applyLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Relies on applyLocationExtras having set a non-null bundle on this same location.
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.JCx(""), isMoving);

        float odometer = config.getOdometer();
        extras.putFloat(Application.JCx(""), odometer);

        // This location event is posted once, before any per-geofence handling, and is the only
        // one that carries the current location provider.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // When the maximum record count is zero, every geofence is skipped, persisted stays
            // false, and only the stop at the end is scheduled.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsgeofence = dao.find(geofence.getRequestId());
                // A geofence id with no stored record is logged and skipped, and it does not count
                // as persisted.
                if (tsgeofence == null) {
                    TSLog.logger.error(Application.JCx("") + geofence.getRequestId());
                    continue;
                }
                TSLocation tslocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                GeofenceEvent geofenceEvent = new GeofenceEvent(event, tsgeofence, tslocation);
                // Each handled geofence persists its own copy of the location, so two triggering
                // geofences mean two persistLocation calls, and each call schedules its own stop.
                persistLocation(geofenceEvent.getLocation());
                persisted = true;
                EventBus.getDefault().post(geofenceEvent);
            }
        }
        // persistLocation never ran on this path, so nothing else has scheduled the task stop.
        if (!persisted) {
            this.stopAfterDelay(1000);
        }
    }

    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            this.stopAfterDelay(1000);
            return;
        }

        // A PersistEvent subscriber takes over storage whenever the a.a() check passes; if that
        // check fails, only a warning is logged. The local database is not used on this branch.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (a.a().a(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.JCx("")));
            }
        } else if (config.getMaxDaysToPersist() != 0 && config.getPersist()) {
            if (LocationDAO.getInstance(context).persist(tsLocation)) {
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // With auto sync on, the stop waits for the sync to finish and runs on both
                    // success and failure; the return prevents a second, immediate stop.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            stopAfterDelay(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopAfterDelay(1000);
                        }
                    });
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.JCx("") + tsLocation));
            }
        }
        // Reached after a subscriber post, a skipped or failed local write, or a write without
        // auto sync.
        this.stopAfterDelay(1000);
    }

}
