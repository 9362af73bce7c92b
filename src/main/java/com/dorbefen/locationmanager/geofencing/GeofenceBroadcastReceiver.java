/*
 * Decodes each broadcast's intent into a GeofencingEvent and drops events that are null or carry
 * an error. For every other event it starts a background task before any processing begins.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/**
 * Receives Play Services' geofence transitions and hands each to a GeofenceProcessor, within a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An absent or failed event is logged with its error code, and no background task is
        // started.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("geofencing error: " + (event == null ? "no event" : event.getErrorCode())));
            return;
        }
        // The task is started before the processor is built, and its id goes to the processor.
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofenceProcessor(context, event, taskId);
    }
}
