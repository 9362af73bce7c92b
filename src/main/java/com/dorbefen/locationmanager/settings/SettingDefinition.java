package com.dorbefen.locationmanager.settings;

/**
 * One persisted setting, as SettingsManager reads it.
 */
public class SettingDefinition {
    // 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
    public int type;
    /**
     * Plain fields with no checks of their own; what they mean is up to SettingsManager.
     */
    public String key;
    public Object defaultValue;
    public String setterName;
    public Object minValue;
    public boolean ignoreInJson;
    public boolean keepExisting;
}
