/*
 * Wraps an Android Location together with the activity detected at that time and a provider name.
 * It turns them into the JSON that LocationDAO stores and sync uploads, and toString gives that
 * same JSON text.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded position: the Location, the activity at that time and the provider it came from.
 */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final String provider;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Without an explicit provider, the Location's own provider name is used.
        this(context, location, activity, location.getProvider());
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, String provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * The form in which the location is stored and synced.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject coords = new JSONObject()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed())
                .put("heading", location.getBearing());
        // Each Bundle extra is converted by JSONObject.wrap; a value it cannot convert comes back
        // null, and put with null leaves that key out.
        JSONObject extras = new JSONObject();
        Bundle bundle = location.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, JSONObject.wrap(bundle.get(key)));
            }
        }
        // timestamp is the fix time in epoch milliseconds, the same value LocationDAO writes to
        // its timestamp column.
        return new JSONObject()
                .put("timestamp", location.getTime())
                .put("coords", coords)
                .put("activity", new JSONObject()
                        .put("type", activity.getType())
                        .put("confidence", activity.getConfidence()))
                .put("provider", provider)
                .put("extras", extras);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // The JSONException comes, for instance, from a non-finite number, which org.json
            // refuses; the Location's own text is returned in that case.
            return location.toString();
        }
    }
}
