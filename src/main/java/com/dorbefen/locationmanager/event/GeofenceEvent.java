/*
 * Holds one transition, the stored geofence it concerns and the location where it happened, all
 * fixed at construction.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

/**
 * A geofence transition: ENTER, EXIT or DWELL of one stored geofence, at a location.
 */
public class GeofenceEvent {
    private final int transition;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        // Of the Play Services event, only the transition code is kept, read once here; it is one
        // of the Geofence.GEOFENCE_TRANSITION_ constants.
        this.transition = event.getGeofenceTransition();
        this.geofence = geofence;
        this.location = location;
    }

    public int getTransition() {
        return transition;
    }

    public TSGeofence getGeofence() {
        return geofence;
    }

    public TSLocation getLocation() {
        return location;
    }
}
