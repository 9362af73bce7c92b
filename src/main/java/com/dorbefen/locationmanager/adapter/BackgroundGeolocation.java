/*
 * Exposes the library's operations to the app as a process-wide singleton that hands work to other
 * singletons: TSConfig for the enabled and moving state, TrackingService for starting and stopping
 * updates, GeofenceDAO for geofences, TSLog for the log, and LocationDAO with HttpPost for upload.
 * Every method reports through the callback it is given. All but sync answer on the caller's
 * thread before returning. sync runs on the shared cached thread pool and answers there.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.HttpPost;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point: tracking, geofences, sync and log.
 */
public class BackgroundGeolocation {
    /**
     * One cached pool serves the whole process, and getThreadPool hands this same pool to other
     * code, so background work shares its threads.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    /**
     * Keeps the application context rather than the one passed in, so the singleton never holds a
     * shorter-lived context; synchronized so that two first calls still build only one instance.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /**
     * Turns tracking off and stops the continuous updates.
     */
    public void stop(TSCallback callback) {
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.setUpdates(context, false);
        TSLog.logger.info("stop: tracking is off");
        callback.onSuccess();
    }

    /**
     * Saves the moving state; in tracking mode 1, moving starts the continuous updates and stationary stops them.
     */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // A disabled plugin refuses pace changes and leaves the stored moving state as it was.
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is not enabled");
            return;
        }
        config.setIsMoving(isMoving);
        // In any other tracking mode only the stored state changes, and the updates are left as
        // they are.
        if (config.getTrackingMode() == 1) {
            TrackingService.setUpdates(context, isMoving);
        }
        callback.onSuccess();
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // Each geofence replaces a stored one of the same identifier; onSuccess follows whatever
        // each insert returned.
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /**
     * Removes the geofences of these identifiers, all of them for an empty list.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // A count of zero, for example when none of the identifiers is stored, is reported as a
        // failure.
        if (GeofenceDAO.getInstance(context).destroy(identifiers) > 0) {
            callback.onSuccess();
        } else {
            callback.onFailure("removeGeofences: no geofence to remove " + identifiers);
        }
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog(context);
        callback.onSuccess();
    }

    /**
     * On the thread pool, posts the stored locations with the config's params to the config's url and,
     * when the server takes them, deletes them.
     */
    public void sync(TSSyncCallback callback) {
        threadPool.execute(() -> {
            LocationDAO dao = LocationDAO.getInstance(context);
            List<LocationModel> locations = dao.all();
            // With nothing stored, no request is made and the empty list goes to onSuccess.
            if (locations.isEmpty()) {
                callback.onSuccess(locations);
                return;
            }
            TSConfig config = TSConfig.getInstance(context);
            String failure;
            try {
                JSONArray array = new JSONArray();
                for (LocationModel location : locations) {
                    array.put(location.getJson());
                }
                // getParams parses a fresh object on each call, so adding "location" never changes
                // the stored params; a "location" key already in params is overwritten by the
                // array.
                JSONObject body = config.getParams().put("location", array);
                failure = HttpPost.send(config.getUrl(), "application/json", body.toString());
            } catch (JSONException e) {
                failure = e.toString();
            }
            // HttpPost.send answers null on success and otherwise a failure text, which is logged
            // and passed on.
            if (failure == null) {
                // Deletes by row id only the locations read above, so locations stored while the
                // request was in flight stay for the next sync.
                dao.destroy(locations);
                TSLog.logger.info("sync: " + locations.size() + " locations sent");
                callback.onSuccess(locations);
            } else {
                TSLog.logger.warn(TSLog.warn("sync: " + failure));
                callback.onFailure(failure);
            }
        });
    }
}
