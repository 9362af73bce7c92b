/*
 * Stores the plugin's settings in one private SharedPreferences file and keeps a default for each
 * known key in DEFAULTS. Settings arrive in bulk through updateWithJSONObject or one at a time
 * through the setters. The getters fall back to the default for a key that was never written. Each
 * key is written with its default's type, which is what lets the typed getters cast the defaults
 * and read the stored values. Event-to-plugin numbers live in the same file under the "plugin:"
 * prefix, apart from the config keys.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin's configuration, one per app, kept in SharedPreferences.
 */
public class TSConfig {
    private static final String PREFS_NAME = "TSConfig";
    private static final String PLUGIN_PREFIX = "plugin:";

    // Each key with its default; the default's type is the type the key is stored with.
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    static {
        DEFAULTS.put("enabled", false);
        DEFAULTS.put("trackingMode", 1);
        DEFAULTS.put("isMoving", false);
        DEFAULTS.put("odometer", 0f);
        DEFAULTS.put("persist", true);
        DEFAULTS.put("maxDaysToPersist", -1);
        DEFAULTS.put("maxRecordsToPersist", -1);
        DEFAULTS.put("autoSync", false);
        DEFAULTS.put("params", new JSONObject());
        DEFAULTS.put("url", "");
        DEFAULTS.put("debug", false);
    }

    private static TSConfig instance;

    /**
     * Synchronized so that concurrent first calls share one instance, built on the application
     * context.
     */
    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private final SharedPreferences prefs;

    private TSConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Merges the known keys of the given object; a value of the wrong type is logged and left out.
     */
    public void updateWithJSONObject(JSONObject json) {
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys in DEFAULTS are read; any other key in the JSON, "plugin:" ones included, is
        // ignored.
        for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
            String key = entry.getKey();
            if (!json.has(key)) {
                continue;
            }
            // A failed key is skipped and the loop goes on, so the good keys still land in the
            // single apply below; for example, {"enabled": true, "trackingMode": "x"} stores
            // enabled and logs a warning for trackingMode.
            try {
                Object type = entry.getValue();
                if (type instanceof Boolean) {
                    editor.putBoolean(key, json.getBoolean(key));
                } else if (type instanceof Integer) {
                    editor.putInt(key, json.getInt(key));
                } else if (type instanceof Float) {
                    // JSON numbers are read as double and narrowed to float, the type odometer is
                    // stored with.
                    editor.putFloat(key, (float) json.getDouble(key));
                } else if (type instanceof JSONObject) {
                    // Params are stored as their JSON text and parsed back by getParams.
                    editor.putString(key, json.getJSONObject(key).toString());
                } else {
                    editor.putString(key, json.getString(key));
                }
            } catch (JSONException e) {
                TSLog.logger.warn(TSLog.warn(key + ": " + e.getMessage()));
            }
        }
        // apply writes all accepted keys together and saves them to disk asynchronously.
        editor.apply();
    }

    private boolean getBoolean(String key) {
        return prefs.getBoolean(key, (Boolean) DEFAULTS.get(key));
    }

    private int getInt(String key) {
        return prefs.getInt(key, (Integer) DEFAULTS.get(key));
    }

    public boolean getEnabled() {
        return getBoolean("enabled");
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }

    public int getTrackingMode() {
        return getInt("trackingMode");
    }

    public void setTrackingMode(int trackingMode) {
        prefs.edit().putInt("trackingMode", trackingMode).apply();
    }

    public boolean getIsMoving() {
        return getBoolean("isMoving");
    }

    public void setIsMoving(boolean isMoving) {
        prefs.edit().putBoolean("isMoving", isMoving).apply();
    }

    public float getOdometer() {
        return prefs.getFloat("odometer", (Float) DEFAULTS.get("odometer"));
    }

    public void setOdometer(float odometer) {
        prefs.edit().putFloat("odometer", odometer).apply();
    }

    public boolean getPersist() {
        return getBoolean("persist");
    }

    public int getMaxDaysToPersist() {
        return getInt("maxDaysToPersist");
    }

    public int getMaxRecordsToPersist() {
        return getInt("maxRecordsToPersist");
    }

    public boolean getAutoSync() {
        return getBoolean("autoSync");
    }

    public boolean getDebug() {
        return getBoolean("debug");
    }

    public String getUrl() {
        return prefs.getString("url", (String) DEFAULTS.get("url"));
    }

    public JSONObject getParams() {
        try {
            // Returns a fresh object on each call, so callers may change it freely; stored text
            // that no longer parses gives an empty object.
            return new JSONObject(prefs.getString("params", DEFAULTS.get("params").toString()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Whether the config keeps this location: persisting is on and the location is within maxDaysToPersist (-1: no limit).
     */
    public boolean shouldPersist(TSLocation location) {
        // A maxRecordsToPersist or maxDaysToPersist of 0 keeps nothing. For example, with days 2 a
        // location 3 days old gives false and one 1 day old gives true; with -1 its age is not
        // checked.
        int days = getMaxDaysToPersist();
        return getPersist() && getMaxRecordsToPersist() != 0 && days != 0
                && (days < 0 || System.currentTimeMillis() - location.getLocation().getTime() < TimeUnit.DAYS.toMillis(days));
    }

    public void setPluginForEvent(int plugin, String event) {
        prefs.edit().putInt(PLUGIN_PREFIX + event, plugin).apply();
    }

    public int getPluginForEvent(String event) {
        // An event that was never assigned answers 0.
        return prefs.getInt(PLUGIN_PREFIX + event, 0);
    }
}
