/*
 * Opens the plugin's single SQLite file and creates its three tables on first use. The table names
 * are shared constants that the DAOs and TSLog use in every query. One instance, built on the
 * application context, serves the whole process.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The plugin's database: stored locations, geofences and log records.
 */
public class TSDatabase extends SQLiteOpenHelper {
    public static final String LOCATIONS = "locations";
    public static final String GEOFENCES = "geofences";
    public static final String LOG = "log";

    private static TSDatabase instance;

    public static synchronized TSDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TSDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private TSDatabase(Context context) {
        // Schema version 1; onCreate runs only when the file does not yet exist.
        super(context, "tslocationmanager.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids are never reused, so ordering by id gives insertion order even after
        // deletions.
        db.execSQL("CREATE TABLE " + LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, data TEXT)");
        // Making identifier the primary key is what lets GeofenceDAO's replace-on-conflict swap
        // out a geofence with the same identifier.
        db.execSQL("CREATE TABLE " + GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE " + LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
