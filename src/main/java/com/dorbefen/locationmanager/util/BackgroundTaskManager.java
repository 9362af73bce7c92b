/*
 * Keeps the CPU awake for numbered background tasks. startBackgroundTask acquires a partial wake
 * lock, files it under a new id and returns that id. The caller must pass the id to
 * stopBackgroundTask to release the lock.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Background tasks: each holds a partial wake lock until it is stopped.
 */
public class BackgroundTaskManager {
    private static BackgroundTaskManager instance;

    public static synchronized BackgroundTaskManager getInstance() {
        if (instance == null) {
            instance = new BackgroundTaskManager();
        }
        return instance;
    }

    /**
     * Locks by task id; an id is present exactly while this manager holds its lock.
     */
    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastTaskId = 0;

    /**
     * Acquires a wake lock for a new task and answers its id.
     */
    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and only grow, so none is reused within a process and 0 is never handed
        // out.
        int taskId = ++lastTaskId;
        PowerManager powerManager = context.getSystemService(PowerManager.class);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TSLocationManager:task" + taskId);
        // The lock is acquired without a timeout, so it stays held until stopBackgroundTask runs
        // for this id.
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        // An unknown or already stopped id finds nothing and is ignored, so a second stop releases
        // nothing.
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
