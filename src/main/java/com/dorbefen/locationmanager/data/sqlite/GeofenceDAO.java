/*
 * Reads and writes geofence rows in the shared TSDatabase, keyed by identifier. persist turns a
 * TSGeofence into a row, find rebuilds one through TSGeofence.Builder, and destroy deletes by
 * identifier or wholesale.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored geofences, one per identifier.
 */
public class GeofenceDAO {
    private static GeofenceDAO instance;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private final TSDatabase database;

    private GeofenceDAO(Context context) {
        database = TSDatabase.getInstance(context);
    }

    /**
     * Stores the geofence, replacing one of the same identifier.
     */
    public boolean persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        values.put("extras", geofence.getExtras().toString());
        // identifier is the table's primary key, so an existing row with that identifier is
        // deleted and the new one inserted; the result is true unless the insert reports -1. The
        // booleans are stored as 0/1 integers and extras as JSON text.
        return database.getWritableDatabase().insertWithOnConflict(TSDatabase.GEOFENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * The stored geofence of that identifier, or null.
     */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = database.getReadableDatabase().query(TSDatabase.GEOFENCES, null, "identifier = ?",
                new String[]{identifier}, null, null, null)) {
            // No row for that identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The booleans come back from their 0/1 integers, and extras is parsed from its stored
            // JSON text.
            return new TSGeofence.Builder()
                    .setIdentifier(identifier)
                    .setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")))
                    .setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")))
                    .setRadius(cursor.getFloat(cursor.getColumnIndexOrThrow("radius")))
                    .setNotifyOnEntry(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnEntry")) != 0)
                    .setNotifyOnExit(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnExit")) != 0)
                    .setNotifyOnDwell(cursor.getInt(cursor.getColumnIndexOrThrow("notifyOnDwell")) != 0)
                    .setLoiteringDelay(cursor.getInt(cursor.getColumnIndexOrThrow("loiteringDelay")))
                    .setExtras(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("extras"))))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Extras that no longer parse, or a build the Builder refuses, are logged and answered
            // with null, the same as a missing row.
            TSLog.logger.error(TSLog.error(identifier + ": " + e.getMessage()), e);
            return null;
        }
    }

    /**
     * Deletes the geofences of these identifiers, all of them for an empty list; answers how many were deleted.
     */
    public int destroy(List<String> identifiers) {
        // An empty list deletes every geofence.
        if (identifiers.isEmpty()) {
            return database.getWritableDatabase().delete(TSDatabase.GEOFENCES, null, null);
        }
        // One placeholder per identifier, so the identifiers go in as bound arguments: three
        // identifiers give "identifier IN (?,?,?)".
        String placeholders = String.join(",", Collections.nCopies(identifiers.size(), "?"));
        return database.getWritableDatabase().delete(TSDatabase.GEOFENCES, "identifier IN (" + placeholders + ")",
                identifiers.toArray(new String[0]));
    }
}
