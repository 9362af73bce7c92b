/*
 * Stores locations as JSON rows in the shared TSDatabase, reads them back oldest first as
 * LocationModel and deletes them by id. Each persist trims the table right after inserting, first
 * by age and then by count, using the current TSConfig limits.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored locations, kept within the config's maxRecordsToPersist and maxDaysToPersist (-1: no limit).
 */
public class LocationDAO {

    private static LocationDAO instance;

    public static synchronized LocationDAO getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDAO(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private final TSDatabase database;

    private LocationDAO(Context context) {
        this.context = context;
        database = TSDatabase.getInstance(context);
    }

    public boolean persist(TSLocation location) {
        ContentValues values = new ContentValues();
        try {
            // The fix time gets its own column so the age trim can compare it without parsing the
            // JSON.
            values.put("timestamp", location.getLocation().getTime());
            values.put("data", location.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()), e);
            return false;
        }
        SQLiteDatabase db = database.getWritableDatabase();
        if (db.insert(TSDatabase.LOCATIONS, null, values) == -1) {
            return false;
        }
        TSConfig config = TSConfig.getInstance(context);
        int maxDays = config.getMaxDaysToPersist();
        // Only a positive limit trims, so -1 and 0 skip it. With maxDays 2, every row whose fix
        // time is more than 2 days before now is deleted.
        if (maxDays > 0) {
            db.delete(TSDatabase.LOCATIONS, "timestamp < ?",
                    new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxDays))});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        // Keeps the maxRecords highest ids and deletes the rest: with maxRecords 3 and ids 1 to 5,
        // ids 1 and 2 are deleted.
        if (maxRecords > 0) {
            db.delete(TSDatabase.LOCATIONS, "id NOT IN (SELECT id FROM " + TSDatabase.LOCATIONS + " ORDER BY id DESC LIMIT ?)",
                    new String[]{String.valueOf(maxRecords)});
        }
        return true;
    }

    /**
     * All stored locations, oldest first.
     */
    public List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = database.getReadableDatabase().query(TSDatabase.LOCATIONS, new String[]{"id", "data"},
                null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // A row whose data no longer parses is logged and left out, so it is neither
                    // returned nor deleted by a sync.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error(e.getMessage()), e);
                }
            }
        }
        return locations;
    }

    public void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = database.getWritableDatabase();
        // Issues one delete per location, matched by its row id.
        for (LocationModel location : locations) {
            db.delete(TSDatabase.LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
