package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity results that Play Services broadcasts and keeps the latest most probable activity.
 */
public class ActivityRecognitionService extends BroadcastReceiver {
    /**
     * Starts as UNKNOWN with confidence 100, so readers get an activity before any broadcast
     * arrives; volatile makes a new result visible to other threads.
     */
    private static volatile DetectedActivity current = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    /**
     * The current activity, as the device's activity recognition last reported it.
     */
    public static DetectedActivity getMostProbableActivity() {
        return current;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // An intent that holds no result leaves the last activity in place.
        if (result != null) {
            current = result.getMostProbableActivity();
        }
    }
}
