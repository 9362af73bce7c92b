/*
 * Receives commands from a JavaScript bridge as JSON arrays, turns each into a JsCommand and runs
 * them one at a time on the BackgroundGeolocation thread pool. enqueue accepts either one command
 * array or an array of command arrays, parses each into the shared pendingCommands list, and
 * starts draining only if no drain is active. drainQueue removes the head command and starts it,
 * and that command's ResultCallback calls drainQueue again, so the next command begins only after
 * the previous one reports. run maps the action name to a handler that reads the optional
 * argument, calls the geolocation, config, tracking-service or log API, and converts their
 * callbacks into ResultCallback calls.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All Javascript bridge commands executed here.
 */
public class JsCommand implements Runnable {
    public static final String TAG = Application.JCx("");
    private static final String DEFAULT_ERROR = Application.JCx("");

    /**
     * Command name taken from element 0 of the command array and matched case-insensitively in
     * run.
     */
    private String action;
    /**
     * Element 1 of the command array, or null when the array has only one element; handlers check
     * its exact class with checkArgType before casting.
     */
    private Object argument = null;
    private ResultCallback callback;
    /**
     * Held weakly so a queued command does not keep the Context alive; getContext fails the
     * command if it has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Completion signal for one command; drainQueue supplies the implementation, and each command
     * must end with exactly one call so that the queue advances once.
     */
    interface ResultCallback {
        void onSuccess();
        void onFailure(CommandException e);
    }

    static class CommandException extends Exception {
        private String message;
        CommandException(String message) {
            this.message = message;
        }
        public String toString() {
            return Application.JCx("")  + message;
        }
    }


	/**
	 * A parse failure here becomes a CommandException, which addToQueue logs and drops, so a
	 * malformed entry never reaches the queue.
	 */
	private JsCommand(JSONArray commandQueue) throws CommandException {
    	try {
    		action = commandQueue.getString(0);
    		if (commandQueue.length() > 1) {
    			argument = commandQueue.get(1);
    		}
    	} catch (JSONException e) {
            throw new CommandException(Application.JCx(""));
    	}
    }

    /**
     * Build a new TSGeofence instance from JSON specification.
     */
    private static TSGeofence buildGeofence(JSONObject config) throws TSGeofence.Exception, JSONException {
        // Only keys present in the JSON are set, so missing fields keep the builder's defaults and
        // build() decides whether the result is valid.
        TSGeofence.Builder builder = new TSGeofence.Builder();
        if (config.has(Application.JCx(""))) {
            builder.setIdentifier(config.getString(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setLatitude(config.getDouble(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setLongitude(config.getDouble(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            // The JSON double is narrowed to float, e.g. 200.0 becomes 200.0f.
            builder.setRadius((float) config.getDouble(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            // Direct casts require the JSON value to already be a Boolean (or Integer below); a
            // value like 1.5 for the delay throws ClassCastException, which is not caught here or
            // in addGeofence and reaches run's RuntimeException handler.
            builder.setNotifyOnEntry((Boolean) config.get(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setNotifyOnExit((Boolean) config.get(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setNotifyOnDwell((Boolean) config.get(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setLoiteringDelay((Integer) config.get(Application.JCx("")));
        }
        if (config.has(Application.JCx(""))) {
            builder.setExtras(config.getJSONObject(Application.JCx("")));
        }
        return builder.build();
    }

	/**
	 * Add a single geofence from a JSON object argument.
	 */
    private void addGeofence() throws CommandException {
        checkArgType(JSONObject.class);
        JSONObject config = (JSONObject) argument;

        try {
            TSGeofence geofence = buildGeofence(config);
            BackgroundGeolocation.getInstance(getContext()).addGeofence(geofence);
            callback.onSuccess();
        } catch(JSONException | TSGeofence.Exception e) {
            // JSON and builder errors are reported through the callback rather than thrown, so the
            // drain continues with the next command.
            callback.onFailure(new CommandException(e.getMessage()));
        }
    }

	/**
	 * Switch the tracking mode.
	 */
	private void setTrackingMode(int trackingMode) throws CommandException {
        Context context = getContext();
        TSConfig config = TSConfig.getInstance(context);

        boolean enabled = config.getEnabled();
        // If tracking-mode changed while enabled, we must stop / start services.
        boolean restartServices = (config.getTrackingMode() != trackingMode);

        config.setTrackingMode(trackingMode);

        // This local callback shadows the field, hence the JsCommand.this.callback qualification;
        // the command completes when a location arrives or an error code is returned.
        TSLocationCallback callback = new TSLocationCallback() {
            public void onLocation(TSLocation location) {
                JsCommand.this.callback.onSuccess();
            }
            public void onError(Integer errorCode) {
                JsCommand.this.callback.onFailure(new CommandException(errorCode.toString()));
            }
        };

        // Only a mode change while tracking is enabled goes through changeTrackingMode; an
        // unchanged mode, or a disabled tracker, just requests a location.
        if (restartServices && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, callback);
        } else {
            TrackingService.requestLocation(context, callback);
        }
	}

    private void start(Context context, ResultCallback callback) {
        // Both fields must be set before execute, because run and the handlers read them on the
        // pool thread.
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * Enqueue a JS command
     */
    public static void enqueue(Context context, final JSONArray commandQueue) {
        // Locking pendingCommands keeps the list consistent with drainQueue, which removes from it
        // under the same lock.
        synchronized (pendingCommands) {
            try {
                // If the first item is a JSONArray, we want to enqueue the entire array-of-command-arrays.
                if (commandQueue.get(0).getClass() == JSONArray.class) {
                    int len = commandQueue.length();
                    for (int i = 0; i < len; i++) {
                        addToQueue(commandQueue.getJSONArray(i));
                    }
                } else {
                    // We've only received a single-command.  We still enqueue as an array;
                    addToQueue(commandQueue);
                }
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.JCx("") + e.getMessage()));
            }
        }
        // Begin drain if we're not already.
        if (draining.compareAndSet(false, true)) {
            drainQueue(context);
        }
    }

    private void checkArgType(Class<?> type) throws CommandException {
        if (argument == null) {
            throw new CommandException(action + Application.JCx("") + type + Application.JCx(""));
        }
        // Exact class comparison, so a value of another type, e.g. an Integer where Boolean is
        // expected, fails with a message naming both classes.
        if (argument.getClass() != type) {
            throw new CommandException(action + Application.JCx("") + type + Application.JCx("") + argument.getClass().toString());
        }
    }

    private static void addToQueue(JSONArray commandQueue) {
        try {
            JsCommand cmd = new JsCommand(commandQueue);
            pendingCommands.add(cmd);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * Add an array of TSGeofence instances
     */
    private void addGeofences() throws CommandException {
        checkArgType(JSONArray.class);
        JSONArray config = (JSONArray) argument;

        List<TSGeofence> geofences = new ArrayList<>();
        // Stops at the first invalid entry and reports failure, so no geofence from this batch is
        // added when any entry is invalid.
        for (int i=0; i<config.length(); i++) {
            try {
                geofences.add(buildGeofence(config.getJSONObject(i)));
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onFailure(new CommandException(e.getMessage()));
                return;
            }
        }
        BackgroundGeolocation.getInstance(getContext()).addGeofences(geofences, new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String errorStr) {
                callback.onFailure(new CommandException(errorStr));
            }
        });
    }

    private static final List<JsCommand> pendingCommands = new ArrayList<>();
    private static final AtomicBoolean draining = new AtomicBoolean(false);
    /**
     * Runs at the start of a drain and again from each finished command's callback; when the list
     * is empty it clears draining, so the next enqueue starts a new chain.
     */
    private static void drainQueue(Context context) {
        synchronized (pendingCommands) {
            if (pendingCommands.isEmpty()) {
                draining.set(false);
                return;
            }

            JsCommand cmd = pendingCommands.remove(0);
            // The command runs asynchronously on the thread pool, so the lock is released soon
            // after start returns and is not held while the command executes.
            cmd.start(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }

                @Override
                public void onFailure(CommandException e) {
                    // A failed command is logged and the drain proceeds, so one failure does not
                    // block the commands queued after it.
                    TSLog.logger.error(TSLog.error(e.toString() + Application.JCx("")), e);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Change the moving state to the supplied boolean argument.
     */
    private void changePace() throws CommandException {
        checkArgType(Boolean.class);

        Context context = getContext();
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        boolean value = (Boolean) argument;
        // Only execute changePace command if current moving state is different from supplied value.
        if (config.getIsMoving() != value) {
            bgGeo.changePace(value, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String errorStr) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Destroy the log.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).destroyLog(new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }

            public void onFailure(String errorStr) {
                callback.onFailure(new CommandException(errorStr));
            }
        });
    }

    /**
     * Called inside handlers, so a collected Context surfaces as a CommandException that run turns
     * into onFailure.
     */
    private Context getContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.JCx(""));
        }
        return context;
    }

    /**
     * Remove the geofence whose identifier is the String argument.
     */
    private void removeGeofence() throws CommandException {
        checkArgType(String.class);
        Context context = getContext();
        // The argument has already been checked to be a String, so valueOf returns it unchanged.
        String identifier = String.valueOf(argument);

        BackgroundGeolocation.getInstance(context).removeGeofence(identifier, new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String errorStr) {
                callback.onSuccess();
            }
        });
    }

   /**
    * Remove the geofences whose identifiers are in the JSONArray argument.
    */
    private void removeGeofences() throws CommandException {
        // A missing argument is replaced with an empty array so the type check passes and an empty
        // identifier list is passed on.
        if (argument == null) {
            argument = new JSONArray();
        }
        checkArgType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();

        try {
            JSONArray identifiersJson = (JSONArray) argument;
            int len = identifiersJson.length();
            for (int i=0;i<len;i++) {
                // Each element is converted with toString, so numeric identifiers such as 7 become
                // "7".
                identifiers.add(identifiersJson.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation.getInstance(getContext()).removeGeofences(identifiers, new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String errorStr) {
                callback.onSuccess();
            }
        });
    }

	/**
	 * Apply a JSON object to the config.
	 */
	private void updateConfig() throws CommandException {
	    checkArgType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(getContext());
        // The config update is synchronous, so success is reported as soon as it returns.
        config.updateWithJSONObject((JSONObject) argument);
        callback.onSuccess();
	}

	/**
	 * Stop tracking.
	 */
	private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(getContext()).stop(new TSCallback() {
            public void onSuccess() {
                callback.onSuccess();
            }
            public void onFailure(String errorStr) {
                callback.onFailure(new CommandException(errorStr));
            }
        });
	}

    /**
     * Upload the log to the String argument.
     */
    private void uploadLog() throws CommandException {
        checkArgType(String.class);
        String email = String.valueOf(argument);
        // A freshly created SQLQuery is passed along with the String argument; how both are used
        // is decided by TSLog.uploadLog.
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(getContext(), email, query, new TSCallback() {
            public void onFailure(String errorStr) {
                callback.onFailure(new CommandException(errorStr));
            }
            public void onSuccess() {
                callback.onSuccess();
            }
        });
    }

	/**
	 * Run a JS command
	 */
	@Override
	public void run() {
        // Logs the action and argument before dispatch, including for unknown actions.
        TSLog.logger.info(Application.JCx("") + action + Application.JCx("") + argument + Application.JCx(""));
        try {
            if (action.equalsIgnoreCase(Application.JCx(""))) {
                stopTracking();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                // The two tracking-mode actions share one handler and differ only in the mode
                // value passed, 1 here and 0 below.
                setTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                setTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.JCx(""))) {
                destroyLog();
            } else {
                // An unrecognised action is failed rather than ignored, which keeps the drain
                // moving.
                callback.onFailure(new CommandException(Application.JCx("") + action));
            }
        } catch (CommandException e) {
            callback.onFailure(e);
        } catch (RuntimeException e) {
            callback.onFailure(new CommandException(e.toString()));
        }
	}
}
