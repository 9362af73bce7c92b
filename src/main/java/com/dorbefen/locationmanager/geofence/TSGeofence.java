/*
 * Describes a geofence as an immutable value that can only be built through its Builder. The
 * Builder refuses to build until identifier, latitude, longitude and radius are set. GeofenceDAO
 * stores each field as a column and rebuilds the object through the same Builder when it reads a
 * row.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/**
 * A circular geofence, as it is stored and monitored.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * Unboxes the Builder's latitude, longitude and radius, which build has already checked are
     * not null.
     */
    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public boolean getNotifyOnEntry() {
        return notifyOnEntry;
    }

    public boolean getNotifyOnExit() {
        return notifyOnExit;
    }

    public boolean getNotifyOnDwell() {
        return notifyOnDwell;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public JSONObject getExtras() {
        return extras;
    }

    /**
     * Declared here, this name hides java.lang.Exception inside TSGeofence, which is why the
     * superclass is fully qualified and why build's throws clause refers to this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    public static class Builder {
        private String identifier;
        /**
         * Boxed so that null marks a required value that was never set; the notify flags and
         * loiteringDelay default to false and 0, and extras to an empty object.
         */
        private Double latitude;
        private Double longitude;
        private Float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /**
         * @throws Exception naming each required value that is missing.
         */
        public TSGeofence build() throws Exception {
            // Collects every missing name before throwing, so one message lists them all: with
            // only identifier set, the message is "TSGeofence is missing: latitude longitude
            // radius".
            StringBuilder missing = new StringBuilder();
            if (identifier == null) missing.append(" identifier");
            if (latitude == null) missing.append(" latitude");
            if (longitude == null) missing.append(" longitude");
            if (radius == null) missing.append(" radius");
            if (missing.length() > 0) {
                throw new Exception("TSGeofence is missing:" + missing);
            }
            return new TSGeofence(this);
        }
    }
}
