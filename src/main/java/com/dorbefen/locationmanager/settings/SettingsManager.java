/*
 * Keeps the library's settings as static fields mirrored in SharedPreferences, driven by a list of
 * SettingDefinition entries that give each setting's key, type code, default, optional minimum,
 * optional setter name and persistence flags. A JSON configuration goes through
 * loadSettingsFromJson: each present value is parsed and raised to its minimum, passed through its
 * setter by reflection, stored into the static field of the same name, and written to one
 * preferences editor that is applied at the end. applyDefaults runs the same setter, field and
 * write steps with the definition defaults, and buildSettingsJson reads stored values back out as
 * JSON. A separate check hashes the package name, compares it with manifest meta-data, and reports
 * a mismatch through the log and an EventBus event.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Priority;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one set of settings and one
 * preferences handle.
 */
public class SettingsManager {

    public static final long retryDelayMs = 5L;
    public static final float maxDistanceFilter = 100.0F;
    public static final long locationUpdateTimeoutMs = 10000L;
    public static final int defaultThreshold = 75;
    public static final boolean stopOnTerminate = false;
    public static final int stateIdle = 0;
    public static final boolean allowIdleMode = false;
    public static final int priorityHigh = 1;
    public static final int statusUnknown = -1;
    public static final boolean useHighAccuracy = true;
    public static final boolean useGoogleActivity = false;
    public static final int noValue = -1;
    public static final boolean enableDebugTone = false;
    public static final boolean enableStartOnBoot = true;
    public static final boolean enableFastLocation = false;
    public static final boolean enableHeadless = false;
    public static final int defaultInterval = -1;
    public static final boolean enableDebug = false;
    public static final int defaultLogLevel = 5;
    public static final int defaultLogMaxDays = 3;
    public static final int defaultCount = 0;
    public static final long defaultIntervalMs = 1000L;
    public static final long defaultTimeoutMs = 10000L;
    public static final long fastestIntervalMs = 1000L;
    public static final boolean defaultEnabled = true;
    public static final boolean defaultMoving = false;
    public static final long defaultDelayMs = 0L;
    public static final int defaultRadius = 25;

    /**
     * These strings are decoded once, when the class is initialised, and stay fixed afterwards.
     */
    public static final String tag = Application.decode("");
    public static final String label = Application.decode("");
    public static final String title = Application.decode("");
    public static final String marker = Application.decode("");

    public static final String emptyString;
    public static final String emptyValue;
    public static final String prefix;
    public static final String emptyPrefix;
    public static final String emptyTag;
    public static final String suffix;
    private static final String separator;
    public static final String heading;
    public static final String emptyName;
    public static final String emptySuffix;
    public static final String caption;
    /**
     * Boxed, unlike the primitive constant of the same number above, so it can serve as a
     * SettingDefinition default object.
     */
    public static final Float defaultDistanceFilter;

    // Definitions of every persisted setting.
    public static ArrayList<SettingDefinition> definitions;
    // Keys applied by the most recent JSON configuration.
    public static ArrayList<String> changedKeys;

    /**
     * Every read, write and setter in this class dereferences this handle, so it must be set
     * before any of them runs.
     */
    private static SharedPreferences prefs;

    /**
     * Checked by shouldTrack; while true, tracking is reported as off even in a secure context.
     */
    private static boolean suppressed;
    /**
     * Set by markInitialized once a digest algorithm is available during verifySignature, whether
     * or not the hashes then match.
     */
    private static boolean initialized;
    private static boolean validated;
    private static boolean requiresVerification;
    /**
     * Set by readPackageMetaData only when the manifest meta-data holds the expected key.
     */
    private static boolean hasMetaData;
    /**
     * Recorded at the start of each verifySignature call; when true, reportSettingsFailure
     * replaces both message texts.
     */
    private static boolean isDebuggable;
    /**
     * Becomes true only after loadSettingsFromJson has applied its editor; isSettingsApplied
     * exposes it.
     */
    private static boolean settingsApplied;

    public static final Float thresholdRadius;
    public static final Integer defaultHeartbeatMs;
    public static final Float defaultScale;
    public static final Integer defaultDistance;
    public static final Boolean defaultThrottled;
    public static final Integer defaultState;
    public static final Integer defaultTimeout;
    public static final Integer defaultMode;
    public static final String pendingReason;

    // Settings below are assigned reflectively by field name.
    public static Long geofenceTimeoutMs;
    public static Integer maxFailureCount;
    public static ArrayList<Integer> activityTypes;
    public static Boolean isScheduled;
    public static Integer stopDetectionDelay;
    public static Long oldestRecordTime;
    public static Boolean isBatteryOptimized;
    public static Boolean hasActivityRecognition;
    public static Integer motionActivityState;
    public static Integer stopTimeoutMinutes;
    public static String debugTag;
    public static String hostname;
    public static Boolean isSecureContext;
    public static Integer activityConfidence;
    public static Boolean isAirplaneMode;
    public static Integer maxLocationAge;
    public static JSONObject notificationConfig;
    public static JSONObject geofenceConfig;
    public static JSONObject savedConfig;
    public static String hostUrl;
    public static String pushUrl;
    public static String authToken;
    public static String licenseKey;
    public static Integer sampleCount;
    public static Long lastLocationTime;
    public static Boolean isCharging;
    public static Boolean isBatteryLow;
    public static Boolean isHeadless;
    public static Integer maxConcurrentRequests;
    public static Boolean isNetworkAvailable;
    public static Boolean usesHighPower;
    public static Boolean hasAccelerometer;
    public static Boolean enableMotionDetection;
    public static Boolean isDebugEnabled;
    public static Boolean isForeground;
    public static Integer syncIntervalSeconds;
    public static Boolean requiresForeground;
    public static Boolean isTrackingEnabled;
    public static Integer motionSampleSize;
    public static Boolean isDebugOverride;
    public static String accountToken;
    public static String currentEnvironment;
    public static String deviceName;
    public static Boolean isDirty;
    public static String userAgent;
    public static Float defaultAccuracy;
    public static String deviceId;
    public static Float baseSpeed;
    public static String alternateDeviceId;
    public static Integer maxStoredLocations;
    public static String appVersion;
    public static Float speedThreshold;
    public static JSONArray geofencesArray;
    public static Long lastSyncTime;
    public static String serverUrl;
    public static Long lastHeartbeatTime;
    public static Boolean isTerminated;
    public static Integer maxRetryCount;
    public static String serverPath;
    public static Long lastSyncTimestamp;
    public static Integer maxBatchSize;
    public static Boolean isLoggingEnabled;
    public static Float distanceMultiplier;
    public static Boolean isRunning;
    public static Boolean isDeferred;
    public static Integer logLevel;
    public static Integer logMaxHistory;

    static {
        emptyString = "";
        emptyValue = "";
        prefix = Application.decode("");
        emptyPrefix = "";
        emptyTag = "";
        suffix = Application.decode("");
        separator = Application.decode("");
        heading = Application.decode("");
        emptyName = "";
        emptySuffix = "";
        caption = Application.decode("");
        defaultDistanceFilter = 100.0F;
        definitions = new ArrayList<>();
        changedKeys = new ArrayList<>();
        suppressed = false;
        initialized = false;
        validated = false;
        requiresVerification = false;
        hasMetaData = false;
        isDebuggable = false;
        settingsApplied = false;
        thresholdRadius = 10.0F;
        defaultHeartbeatMs = 60;
        defaultScale = 1.0F;
        defaultDistance = 25;
        defaultThrottled = false;
        defaultState = 0;
        defaultTimeout = 60000;
        // Shares the default state value, so both start at 0.
        defaultMode = defaultState;
        pendingReason = null;
        // Starts with the same value as defaultThrottled, false, until a configuration or default
        // overwrites it.
        isDeferred = defaultThrottled;
        // Set directly so the log level and history have values even before any configuration is
        // loaded; loadSettingsFromJson passes them to TSLog.
        logLevel = 5;
        logMaxHistory = 3;
    }

    // Always true on Android 8.0+.
    private static boolean requiresForeground() {
        // Once set to true here the field stays true; below Android 8.0 the stored value is
        // returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requiresForeground = true;
        }
        return requiresForeground;
    }

    private static boolean isCharging() {
        // Unboxes the field, so it must have been set by a load or by applyDefaults before this is
        // called.
        return isCharging;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }

    private static String getAuthorizationToken() {
        // An empty token is reported as null, so callers can treat both cases alike.
        return !authToken.isEmpty() ? authToken : null;
    }

    private static JSONObject getGeofenceConfig() {
        return geofenceConfig;
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    private static Integer getSyncIntervalSeconds() {
        return syncIntervalSeconds;
    }

    private static String getHostname() {
        String value = hostname;
        // A null hostname is replaced by a fixed decoded default rather than returned as null.
        return value == null ? Application.decode("") : value;
    }

    private static String getHostUrl() {
        return hostUrl;
    }

    private static Integer getSampleCount() {
        return sampleCount;
    }

    private static boolean isDebugOverride() {
        return isDebugOverride;
    }

    private static String getPushUrl() {
        // As with the token, an empty URL becomes null.
        return !pushUrl.isEmpty() ? pushUrl : null;
    }

    private static Integer getMaxRetryCount() {
        return maxRetryCount;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    // Falls back to the default when the stored value is not one of the two accepted ones.
    private static String getLicenseKey() {
        // The comparison ignores case, so either accepted value in any letter case is kept as
        // stored.
        if (!licenseKey.equalsIgnoreCase(Application.decode(""))
                && !licenseKey.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + licenseKey));
            // Only the field is rewritten, not the preferences, so the stored value stays as it
            // was and the fallback is chosen again after the next load.
            licenseKey = Application.decode("");
        }
        return licenseKey;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getLogMaxHistory() {
        return logMaxHistory;
    }

    private static int getMaxLocationAge() {
        return maxLocationAge;
    }

    private static int getMotionActivityState() {
        return motionActivityState;
    }

    private static Integer getStopTimeoutMinutes() {
        return stopTimeoutMinutes;
    }

    private static Integer getMaxFailureCount() {
        return maxFailureCount;
    }

    private static String getUserAgent() {
        return userAgent;
    }

    private static String getUuid() {
        return deviceId;
    }

    private static String getAppVersion() {
        return appVersion;
    }

    private static Integer getMotionSampleSize() {
        return motionSampleSize;
    }

    private static String getAlternateDeviceId() {
        // Falls back to deviceId when the alternate id is empty, so callers always get some id
        // when deviceId is set.
        return !alternateDeviceId.isEmpty() ? alternateDeviceId : deviceId;
    }

    /**
     * Grows baseSpeed linearly with the number of distance steps; the speed is returned unchanged
     * for non-positive distances or when the logging flag is on.
     */
    private static float computeAdjustedDistance(float distance) {
        float minimum = 0.0F;
        if (!(distance <= 0.0F) && !isLoggingEnabled()) {
            // The *5.0/5.0 cancels, leaving distance/5 rounded half up: distance 12 gives
            // floor(2.4 + 0.5) = 2, distance 13 gives floor(3.1) = 3.
            float rounded = (float) (Math.floor(distance / 5.0 + 0.5) * 5.0 / 5.0);
            float steps = !(rounded < 0.0F) ? rounded : minimum;
            // With baseSpeed 10, multiplier 0.5 and 2 steps this yields 10 + 10 * 0.5 * 2 = 20.
            return baseSpeed + baseSpeed * distanceMultiplier * steps;
        }
        return baseSpeed;
    }

    private static long getGeofenceTimeout() {
        return geofenceTimeoutMs;
    }

    private static Boolean isKeyTracked(String key) {
        // Tells whether the most recent JSON configuration carried this key, since changedKeys is
        // refilled on each load.
        return changedKeys.contains(key);
    }

    // Reads a stored value according to the definition's type (0 String, 1 Integer, 2 Float,
    // 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray).
    private static Object readPreference(SettingDefinition settingDef) {
        Object value;
        try {
            switch (settingDef.type) {
                case 0:
                    // A String default is passed as its toString form; a null default stays null.
                    return prefs.getString(settingDef.key,
                            settingDef.defaultValue != null ? settingDef.defaultValue.toString() : null);
                case 1:
                    return prefs.getInt(settingDef.key, (Integer) settingDef.defaultValue);
                case 2:
                    return prefs.getFloat(settingDef.key, (Float) settingDef.defaultValue);
                case 3:
                    return prefs.getBoolean(settingDef.key, (Boolean) settingDef.defaultValue);
                case 4:
                    return prefs.getLong(settingDef.key, (Long) settingDef.defaultValue);
                case 5:
                    try {
                        // Object and array settings are stored as JSON text, so they are parsed
                        // back here; the stored text is written by writePreference.
                        return new JSONObject(prefs.getString(settingDef.key, settingDef.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + settingDef.key));
                        // Unparseable stored JSON yields an empty object instead of the default,
                        // and the break below returns it.
                        value = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        return new JSONArray(prefs.getString(settingDef.key, settingDef.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("")
                                + settingDef.key));
                        value = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
                default:
                    return null;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + settingDef.key
                    + Application.decode("")));
            // A stored value of a different type than the definition declares, such as an int
            // under a Float definition, falls back to the definition's default.
            value = settingDef.defaultValue;
        }
        return value;
    }

    // Passes the value through the definition's named setter method, if it has one.
    private static Object invokeSetter(Object value, SettingDefinition settingDef) {
        // A missing value is replaced by the default before the setter sees it, so setters never
        // receive null unless the default is null.
        if (value == null) {
            value = settingDef.defaultValue;
        }
        String setterName = settingDef.setterName;
        if (setterName == null) {
            // Settings without a setter name are stored exactly as given.
            return value;
        }
        try {
            int type = settingDef.type;
            Method method;
            // Lookup uses the boxed parameter type, so only setters declared with a String,
            // Integer, Float, Boolean or Long parameter are found; a primitive parameter ends in
            // NoSuchMethodException, which is logged, and the value passes through unchanged.
            if (type != 0) {
                if (type != 1) {
                    if (type != 2) {
                        if (type != 4) {
                            // Types 5 and 6 get no method, so a JSON setting with a setter name
                            // returns its default here instead of the given value.
                            method = type != 3 ? null : SettingsManager.class.getDeclaredMethod(setterName, Boolean.class);
                        } else {
                            method = SettingsManager.class.getDeclaredMethod(setterName, Long.class);
                        }
                    } else {
                        method = SettingsManager.class.getDeclaredMethod(setterName, Float.class);
                    }
                } else {
                    method = SettingsManager.class.getDeclaredMethod(setterName, Integer.class);
                }
            } else {
                method = SettingsManager.class.getDeclaredMethod(setterName, String.class);
            }
            if (method == null) {
                return settingDef.defaultValue;
            }
            // The setter is static, so the first argument of invoke is ignored; the call runs from
            // inside this class, so private setters are reachable.
            Object result = method.invoke(SettingsManager.class, value);
            // A void setter sets its field itself: the value it was handed is the one to store.
            return method.getReturnType() != void.class ? result : value;
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
        }
        // Reached only after one of the reflection failures above; the unmodified value is stored.
        return value;
    }

    // Reads a value from the configuration and raises it to the definition's minimum when below it.
    private static Object parseJsonValue(JSONObject json, SettingDefinition settingDef) throws JSONException {
        // Called only for keys already checked with json.has, so get does not throw for a missing
        // key here.
        Object value = json.get(settingDef.key);
        Object minimum = null;
        // org.json's NULL sentinel equals null, so an explicit JSON null selects the definition's
        // default.
        if (value.equals(null)) {
            return settingDef.defaultValue;
        }
        try {
            int type = settingDef.type;
            // Only numeric and boolean types are coerced; String, object and array settings keep
            // the raw value from json.get.
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type == 4) {
                            value = json.getLong(settingDef.key);
                        }
                    } else {
                        value = json.getBoolean(settingDef.key);
                    }
                } else {
                    value = (float) json.getDouble(settingDef.key);
                }
            } else {
                // org.json coerces here, so "12" or 12.7 become 12 and a non-numeric string
                // throws, which leads to the default below.
                value = json.getInt(settingDef.key);
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + settingDef.key + Application.decode("") + value
                    + Application.decode("")
                    + settingDef.defaultValue + Application.decode("")));
            return settingDef.defaultValue;
        }
        // Without a minimum the parsed value is returned as is.
        if (settingDef.minValue == null) {
            return value;
        }
        int type = settingDef.type;
        // Minimums apply to Integer, Float and Long settings only; for example a minimum of 1000
        // turns an incoming 500 into 1000, with a warning logged.
        if (type != 1
                ? type != 2 ? type == 4 && ((Long) value).longValue() < ((Long) settingDef.minValue).longValue()
                : ((Float) value).floatValue() < ((Float) settingDef.minValue).floatValue()
                : ((Integer) value).intValue() < ((Integer) settingDef.minValue).intValue()) {
            minimum = settingDef.minValue;
        }
        if (minimum != null) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")
                    + settingDef.key + Application.decode("") + value + Application.decode("") + minimum));
            value = minimum;
        }
        return value;
    }

    private static void setLastLocationTime(long time) {
        SettingsManager.lastLocationTime = time;
        // Each of these setters updates the field at once and persists it with apply, which writes
        // to disk asynchronously but makes the value visible to later reads through the same
        // preferences object immediately.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), SettingsManager.lastLocationTime);
        editor.apply();
    }

    private static void setDebugOverride(Boolean debugOverride) {
        SharedPreferences.Editor editor = prefs.edit();
        isDebugOverride = debugOverride;
        editor.putBoolean(Application.decode(""), debugOverride);
        editor.apply();
    }

    private static void setDefaultAccuracy(Float accuracy) {
        SettingsManager.defaultAccuracy = accuracy;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), SettingsManager.defaultAccuracy);
        editor.apply();
    }

    private static void setStopDetectionDelay(Integer delay) {
        // Unlike the neighbouring setters this one does not persist, so the delay lasts only until
        // the next load or default pass.
        SettingsManager.stopDetectionDelay = delay;
    }

    private static void writePreference(Object value, SettingDefinition settingDef, SharedPreferences.Editor editor) {
        switch (settingDef.type) {
            case 0:
                // Per the SharedPreferences contract, putting a null string removes the key.
                editor.putString(settingDef.key, (value == null) ? null : value.toString());
                break;
            case 1:
                editor.putInt(settingDef.key, (Integer) value);
                break;
            case 2:
                editor.putFloat(settingDef.key, (Float) value);
                break;
            case 3:
                editor.putBoolean(settingDef.key, (Boolean) value);
                break;
            case 4:
                editor.putLong(settingDef.key, (Long) value);
                break;
            case 5:
            case 6:
                // Objects and arrays are stored as their JSON text, the form readPreference parses
                // back.
                editor.putString(settingDef.key, value.toString());
                break;
            default:
                break;
        }
    }

    private static void reportSettingsFailure(String failureReason, String instructions) {
        // In debuggable builds the caller's texts are replaced by fixed decoded ones before
        // logging and posting.
        if (isDebuggable) {
            failureReason = Application.decode("");
            instructions = Application.decode("");
        }

        StringBuffer msg = new StringBuffer().append(TSLog.header(failureReason));
        msg.append(TSLog.boxRow(instructions));

        Log.i(Application.decode(""), msg.toString());
        // The event goes to the default EventBus, so any subscriber registered there receives the
        // reason and instructions.
        EventBus.getDefault().post(new SettingsFailureEvent(failureReason, instructions));
    }

    private static void loadSettingsFromJson(JSONObject json) {
        changedKeys.clear();
        SharedPreferences.Editor editor = prefs.edit();

        for (int i = 0; i < definitions.size(); i++) {
            SettingDefinition settingDef = definitions.get(i);

            // Definitions marked to be ignored, and keys absent from the JSON, leave both the
            // field and the stored value untouched.
            if (settingDef.ignoreInJson || !json.has(settingDef.key)) {
                continue;
            }

            try {
                // The key is recorded before parsing, so a key whose parse throws still counts as
                // changed.
                changedKeys.add(settingDef.key);

                Object value = parseJsonValue(json, settingDef);
                Object parsedObject = invokeSetter(value, settingDef);
                // The field receives the setter's result, while the preferences below receive the
                // parsed value before the setter ran.
                setFieldReflectively(parsedObject, settingDef);
                writePreference(value, settingDef, editor);

            } catch (JSONException e) {
                // A failing key is skipped and the loop continues with the next definition.
                e.printStackTrace();
            }
        }
        // The log settings are pushed to TSLog after the loop so they reflect this configuration's
        // values.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getLogMaxHistory());

        // One apply for all keys, so the stored settings are written together.
        editor.apply();
        settingsApplied = true;
    }

    private static void setSuppressed(boolean value) {
        suppressed = value;
    }

    private static boolean verifyPackageSignature(Context context) {
        return verifySignature(context);
    }

    private static String getDeviceName() {
        return deviceName;
    }

    // Maps a desired accuracy in meters to a location request priority.
    private static Integer toLocationPriority(Integer accuracy) {
        int value = accuracy;
        int priority;
        // Values -2, -1 and 0 request high accuracy.
        if (value == -2 || value == -1 || value == 0) {
            priority = Priority.PRIORITY_HIGH_ACCURACY;
        } else if (value == 10) {
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        } else if (value == 100) {
            priority = Priority.PRIORITY_LOW_POWER;
        } else if (value == 1000 || value == 3000) {
            priority = Priority.PRIORITY_PASSIVE;
        } else {
            // Any other value, such as 50, falls back to balanced power accuracy, the same as 10.
            priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        return priority;
    }

    private static void setBaseSpeed(float speed) {
        SettingsManager.baseSpeed = speed;
    }

    private static void initialize(Context context) {
        // With verification required the signature check runs; otherwise defaults are written only
        // in non-debuggable builds and only while one of the three flags is still false.
        if (requiresVerification) {
            verifySignature(context);
        } else if (!isAppDebuggable(context) && (!initialized || !validated || !hasMetaData)) {
            applyDefaults();
        }
    }

    private static void setFieldReflectively(Object value, SettingDefinition settingDef) {
        try {
            // The field name comes from the setting key, which must match a field declared in this
            // class.
            Field field = SettingsManager.class.getDeclaredField(settingDef.key);
            // The field is static, so the object argument to set is ignored.
            field.set(field, value);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + settingDef.key));
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + settingDef.key));
            e.printStackTrace();
        }
    }

    private static void setCurrentEnvironment(String environment) {
        SettingsManager.currentEnvironment = environment;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), SettingsManager.currentEnvironment);
        editor.apply();
    }

    private static void setTrackingEnabled(boolean enabled) {
        SettingsManager.isTrackingEnabled = enabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), enabled);
        editor.apply();
    }

    private static boolean isRunning() {
        return isRunning;
    }

    private static String getAccountToken() {
        return accountToken;
    }

    // Values -2..2 are passed through unchanged, as is anything else.
    private static Integer normalizePriority(Integer value) {
        int intValue = value;
        switch (intValue) {
            case -2:
            case -1:
            case 0:
            case 1:
            case 2:
                return intValue;
            default:
                return value;
        }
    }

    private static String readPackageMetaData(Context context) {
        try {
            // 128 is PackageManager.GET_META_DATA, needed for the returned ApplicationInfo to
            // carry its metaData bundle.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
            if (metaData == null) {
                return null;
            }
            String signature = metaData.getString(Application.decode(""));
            if (signature == null) {
                return null;
            }
            // The flag is set only when both the bundle and the expected entry exist.
            hasMetaData = true;
            return signature;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setDebugTag(String value) {
        debugTag = value;
    }

    private static void setDirty(boolean dirty) {
        SettingsManager.isDirty = dirty;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), dirty);
        editor.apply();
    }

    private static boolean shouldTrack() {
        // Both the secure context flag and a false suppression flag are required; a null secure
        // context flag would fail on unboxing.
        return isSecureContext && !suppressed;
    }

    private static Float getDefaultAccuracy() {
        return defaultAccuracy;
    }

    private static Integer getActivityConfidence() {
        return activityConfidence;
    }

    private static ArrayList<Integer> parseActivityTypes(String activityNamesString) {
        ArrayList<Integer> types = new ArrayList<>();
        // A decoded pattern is first stripped from the whole string, then the rest is split by a
        // decoded separator; order is kept and duplicates are added again.
        for (String typeString : Arrays.asList(activityNamesString.replaceAll(Application.decode(""), "")
                .split(Application.decode("")))) {
            int type;
            if (typeString.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.IN_VEHICLE;
            } else if (typeString.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_BICYCLE;
            } else if (typeString.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.ON_FOOT;
            } else if (typeString.equalsIgnoreCase(Application.decode(""))) {
                type = DetectedActivity.RUNNING;
            } else {
                if (!typeString.equalsIgnoreCase(Application.decode(""))) {
                    // An unrecognised name is logged and skipped rather than failing the whole
                    // list.
                    TSLog.logger.warn(TSLog.error(Application.decode("") + typeString));
                    continue;
                }
                type = DetectedActivity.WALKING;
            }
            types.add(Integer.valueOf(type));
        }
        return types;
    }

    // Checks the debuggable flag of the app, reading the flag constant reflectively.
    private static boolean isAppDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            int flags;
            int debuggableFlag;
            try {
                // The flag constant is read by name at run time; a missing field makes the method
                // report non-debuggable.
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                flags = context.getPackageManager().getApplicationInfo(packageName, 0).flags;
                // The field is static, so the object passed to getInt is ignored.
                debuggableFlag = flagField.getInt(flagField);
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
                return false;
            }
            // The app counts as debuggable when that constant's bit is set in the application
            // flags.
            return (flags & debuggableFlag) != 0;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static JSONObject getNotificationConfig() {
        return notificationConfig;
    }

    private static boolean isAirplaneMode() {
        return isAirplaneMode;
    }

    public static boolean isAccessAllowed(Context context) {
        // Both access methods delegate entirely to LicenseChecker.
        return LicenseChecker.isLicensed(context);
    }

    private static boolean isActivityRecognitionActive() {
        // A stop timeout of 0 turns activity recognition off even when it is available.
        return hasActivityRecognition && stopTimeoutMinutes.intValue() != 0;
    }

    private static Integer getMaxBatchSize() {
        return maxBatchSize;
    }

    public static void startAccess(Context context) {
        LicenseChecker.checkLicense(context);
    }

    private static JSONArray getGeofencesArray() {
        return geofencesArray;
    }

    private static String getServerPath() {
        return serverPath;
    }

    // Compares a digest of the package name against the value declared in the manifest meta-data
    // and posts a SettingsFailureEvent when it is missing or does not match.
    private static boolean verifySignature(Context context) {
        // The debuggable flag is refreshed first so reportSettingsFailure chooses its texts from
        // the current build.
        isDebuggable = isAppDebuggable(context);
        String packageName = context.getPackageName();
        String signature = readPackageMetaData(context);
        String failureReason;

        // Without meta-data the reported package name is replaced by a fixed decoded text.
        if (signature == null) {
            failureReason = Application.decode("");
            packageName = Application.decode("");
        } else {
            MessageDigest messageDigest;
            try {
                // The digest algorithm is named by a decoded string; if it is unavailable the
                // check fails below.
                messageDigest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // No digest available: reported as a failed verification below.
                messageDigest = null;
            }

            if (messageDigest != null) {
                // Initialization is marked as soon as a digest exists, before the hashes are
                // compared.
                markInitialized();

                try {
                    // The digest covers the package name followed by two decoded strings, encoded
                    // with a decoded charset name.
                    byte[] digest = messageDigest.digest((packageName + Application.decode("")
                            + Application.decode(""))
                            .getBytes(Application.decode("")));
                    // The digest is read as a non-negative BigInteger and formatted with a width
                    // of twice the digest length in bytes, then compared with the meta-data value
                    // ignoring case.
                    if (String.format(Application.decode("") + digest.length * 2 + Application.decode(""),
                            new BigInteger(1, digest)).equalsIgnoreCase(signature)) {
                        // A match is the only path that returns true.
                        return true;
                    }
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached on a mismatch, a hashing exception or a missing digest; all three report the
            // same reason.
            failureReason = Application.decode("");
        }
        reportSettingsFailure(failureReason, packageName);
        return false;
    }

    private static boolean isDirty() {
        return isDirty;
    }

    private static boolean isDeferred() {
        return isDeferred;
    }

    private static boolean isHeadless() {
        return isHeadless;
    }

    private static long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    // Collects every stored setting into a JSON object.
    private static JSONObject buildSettingsJson() {
        JSONObject jsonObject = new JSONObject();

        for (int i = 0; i < definitions.size(); i++) {
            SettingDefinition settingDef = definitions.get(i);

            // Only keys actually stored are included, so settings never written are absent from
            // the result.
            if (prefs.contains(settingDef.key)) {
                Object value = readPreference(settingDef);
                if (settingDef.type == 2) {
                    // Going through the string keeps the short decimal form: a Float 0.1 becomes
                    // Double 0.1 rather than 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    jsonObject.put(settingDef.key, value);
                } catch (JSONException e) {
                    // A value JSONObject rejects, such as a non-finite number, is logged and its
                    // key left out.
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("")
                            + settingDef.key + Application.decode("")), e);
                }
            }
        }
        return jsonObject;
    }

    private static Integer getMaxStoredLocations() {
        return maxStoredLocations;
    }

    private static Integer getStopDetectionDelay() {
        return stopDetectionDelay;
    }

    private static float getSpeedThreshold() {
        return speedThreshold;
    }

    private static Integer getMaxConcurrentRequests() {
        return maxConcurrentRequests;
    }

    private static boolean isSuppressed() {
        return suppressed;
    }

    private static boolean isBatteryOptimized() {
        return isBatteryOptimized;
    }

    private static boolean isLoggingEnabled() {
        return isLoggingEnabled;
    }

    private static boolean isBatteryLow() {
        return isBatteryLow;
    }

    private static boolean isScheduled() {
        return isScheduled;
    }

    private static long getOldestRecordTime() {
        return oldestRecordTime;
    }

    private static float getBaseSpeed() {
        return baseSpeed;
    }

    private static String getCurrentEnvironment() {
        return currentEnvironment;
    }

    private static float getDistanceMultiplier() {
        return distanceMultiplier;
    }

    private static ArrayList<Integer> getActivityTypes() {
        return activityTypes;
    }

    private static boolean isTerminated() {
        return isTerminated;
    }

    private static String getDebugTag() {
        return debugTag;
    }

    private static boolean isTrackingEnabled() {
        return isTrackingEnabled;
    }

    private static void reset() {}

    private static JSONObject getSavedConfig() {
        return savedConfig;
    }

    public static boolean isSettingsApplied() {
        return settingsApplied;
    }

    private static long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    private static boolean matchesEnvironment() {
        return currentEnvironment.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isMotionDetectionEnabled() {
        return enableMotionDetection;
    }

    private static void logSettingsSnapshot() {
        // Preallocated for a large snapshot; the buffer still grows if the JSON is longer.
        StringBuffer out = new StringBuffer(4096);
        out.append(TSLog.header(Application.decode("")));

        try {
            // Indented by two spaces per level for readability in the log.
            out.append(buildSettingsJson().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        out.append(Application.decode(""));
        TSLog.logger.info(out.toString());
    }

    private static boolean hasAccelerometer() {
        return hasAccelerometer;
    }

    // Writes defaults for settings that are missing or not meant to keep a stored value.
    private static void applyDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < definitions.size(); i++) {
            SettingDefinition settingDef = definitions.get(i);

            // A stored value survives only when the definition keeps existing values; all other
            // settings are reset to their defaults on every pass.
            if (!prefs.contains(settingDef.key) || !settingDef.keepExisting) {
                // The default goes through the same setter and field path as loaded values, so
                // fields and preferences agree after this pass.
                Object parsedValue = invokeSetter(settingDef.defaultValue, settingDef);
                setFieldReflectively(parsedValue, settingDef);
                writePreference(settingDef.defaultValue, settingDef, editor);
            }
        }
        editor.apply();
    }

    private static boolean isDebugEnabled() {
        return isDebugEnabled;
    }

    private static void markInitialized() {
        // Only sets the flag; it does not reload or validate any setting.
        initialized = true;
    }

    private static boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    private static boolean usesHighPower() {
        return usesHighPower;
    }

    private static boolean isForeground() {
        return isForeground;
    }
}
