/*
 * Runs the example file named by the example system property and prints what the library did. A
 * JSON array goes to JsCommand's queue, and the whole log is printed once the queue has drained. A
 * JSON object describes a geofence run with config, geofences, identifiers, a position and a
 * transition code. From these it builds the broadcast, delivers it to GeofenceBroadcastReceiver
 * and prints the EventBus events, the stored locations and the bodies a local HTTP receiver got.
 * The tests reuse awaitQueue, awaitTask, location, transitionIntent and Recorder.
 */
package com.rensatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.JsCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.rensatro.stubs.HttpReceiver;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The start, run under Robolectric (README): plays the part of the hosts that don't run here.
 * A file holding a JSON array is a command queue for the JS bridge; a file holding a JSON object is a
 * geofence run, in which this example plays Play Services' part (see examples/).
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Paths.get throws NullPointerException when the example property is unset; trim lets the
        // file start with whitespace.
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("example"))), "UTF-8").trim();
        Context context = RuntimeEnvironment.getApplication();
        // Only the first character decides the kind of run; anything else is parsed as an object,
        // and JSONObject throws if it is not one.
        if (text.startsWith("[")) {
            JsCommand.enqueue(context, new JSONArray(text));
            awaitQueue();
            System.out.print(TSLog.getLog(context, SQLQuery.create()));
        } else {
            geofenceRun(context, new JSONObject(text));
        }
    }

    private static void geofenceRun(Context context, JSONObject spec) throws Exception {
        Recorder recorder = new Recorder();
        // Registered before any broadcast so no event is missed, and unregistered in finally so a
        // failing run does not leave it subscribed.
        EventBus.getDefault().register(recorder);
        try (HttpReceiver server = new HttpReceiver()) {
            TSConfig config = TSConfig.getInstance(context);
            // Uploads are pointed at the local receiver before the spec's own config is applied.
            config.updateWithJSONObject(new JSONObject().put("url", server.url()));
            config.updateWithJSONObject(spec.getJSONObject("config"));

            JSONArray geofences = spec.getJSONArray("geofences");
            for (int i = 0; i < geofences.length(); i++) {
                JSONObject geofence = geofences.getJSONObject(i);
                // Each geofence needs identifier, latitude, longitude and radius; notifyOnEntry is
                // false when absent, as optBoolean answers.
                BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder()
                        .setIdentifier(geofence.getString("identifier"))
                        .setLatitude(geofence.getDouble("latitude"))
                        .setLongitude(geofence.getDouble("longitude"))
                        .setRadius((float) geofence.getDouble("radius"))
                        .setNotifyOnEntry(geofence.optBoolean("notifyOnEntry"))
                        .build());
            }
            // The identifiers need not match added geofences; GeofenceTest sends one that was
            // never added to reach the error path.
            JSONArray identifiers = spec.getJSONArray("identifiers");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < identifiers.length(); i++) {
                ids.add(identifiers.getString(i));
            }
            JSONObject position = spec.getJSONObject("position");
            Location location = location(position.getDouble("latitude"), position.getDouble("longitude"));
            // Accuracy defaults to 10 m when the position leaves it out, the same value location()
            // sets.
            location.setAccuracy((float) position.optDouble("accuracy", 10));

            // transition is a Geofence transition code; for example,
            // Geofence.GEOFENCE_TRANSITION_ENTER is 1.
            context.sendBroadcast(transitionIntent(context, spec.getInt("transition"), ids, location));
            // Waits until the receiver's task lets go of its wake lock, so the reads below come
            // after what the task did while holding it.
            awaitTask();

            // Recorder keeps only GeofenceEvent and TSLocation objects, so the else branch prints
            // locations.
            for (Object event : recorder.events) {
                if (event instanceof GeofenceEvent) {
                    GeofenceEvent geofenceEvent = (GeofenceEvent) event;
                    System.out.println("GeofenceEvent: " + geofenceEvent.getGeofence().getIdentifier()
                            + " transition " + geofenceEvent.getTransition() + " at " + geofenceEvent.getLocation());
                } else {
                    System.out.println("TSLocation: " + event);
                }
            }
            for (LocationModel stored : LocationDAO.getInstance(context).all()) {
                System.out.println("stored: " + stored.getJson());
            }
            for (String body : server.received()) {
                System.out.println("received by " + server.url() + ": " + body);
            }
        } finally {
            EventBus.getDefault().unregister(recorder);
        }
    }

    /** Keeps what the library posts on EventBus. */
    public static class Recorder {
        /**
         * A copy-on-write list, because EventBus may call the subscriber on another thread than
         * the one reading the list.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            events.add(event);
        }

        @Subscribe
        public void onLocation(TSLocation location) {
            events.add(location);
        }
    }

    /**
     * A gps fix with 10 m accuracy, stamped with the current time.
     */
    static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The broadcast as Play Services sends it for a geofence transition. */
    static Intent transitionIntent(Context context, int transition, List<String> identifiers, Location location) {
        // The geofence list extra carries each Geofence as marshalled Parcel bytes.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String identifier : identifiers) {
            // Each region is centred on the triggering location with a 100 m radius, whatever
            // radius the library's own geofence has.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder()
                    .setRequestId(identifier)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                    .setTransitionTypes(transition)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build()).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            // Recycled only after marshall has copied the bytes out.
            parcel.recycle();
        }
        // An explicit intent, so sendBroadcast reaches only GeofenceBroadcastReceiver.
        return new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** Waits until JsCommand's queue has drained, running the main looper meanwhile. */
    static void awaitQueue() throws Exception {
        // Reads JsCommand's private static draining flag by reflection. The loop has no time
        // limit, so it ends only when the flag reads false.
        Field field = JsCommand.class.getDeclaredField("draining");
        field.setAccessible(true);
        AtomicBoolean draining = (AtomicBoolean) field.get(null);
        while (draining.get()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Delivers the pending broadcasts, then waits (10 s at most) until the background task has released its wake lock. */
    static void awaitTask() throws Exception {
        // This first idle delivers the broadcast, so the receiver can start its task before the
        // latest wake lock is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The most recently created wake lock is taken as the task's; if there is none, the loop
        // is skipped.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Each round sleeps 10 ms and advances the looper clock by 100 ms so that delayed posts
        // fire; 100 rounds make the 10 s. It returns quietly if the lock is still held.
        for (int i = 0; i < 100 && wakeLock != null && wakeLock.isHeld(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
