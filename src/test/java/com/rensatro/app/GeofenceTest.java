/*
 * Exercises geofences from end to end. It builds, adds, replaces and removes them through
 * BackgroundGeolocation and checks them in GeofenceDAO. It also enters one by sending the
 * broadcast from Example.transitionIntent. Each enter registers the shared Recorder and then waits
 * in Example.awaitTask, so the assertions see the stored rows, posted events, log entries and wake
 * lock state. unregister removes the Recorder after every test.
 */
package com.rensatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.google.android.gms.location.Geofence;

import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class GeofenceTest extends AppTestBase {
    private final Example.Recorder recorder = new Example.Recorder();
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

    /**
     * A PersistEvent subscriber with an empty body; only the last test registers it.
     */
    public static class PersistSubscriber {
        @Subscribe
        public void onPersist(PersistEvent event) {
        }
    }

    @After
    public void unregister() {
        // Runs after every test, including those that never called enter; EventBus logs instead of
        // throwing when an unknown subscriber is unregistered.
        EventBus.getDefault().unregister(recorder);
    }

    /**
     * Every test geofence shares one centre and a 200 m radius. enter's fix at 45.5001, -73.5001
     * lies about 14 m away, inside it.
     */
    static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.5).setRadius(200)
                .setNotifyOnEntry(true).build();
    }

    private void enter(String identifier) throws Exception {
        EventBus.getDefault().register(recorder);
        // The intent carries only the identifier, so one that was never added reaches the library
        // as unknown.
        context.sendBroadcast(Example.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER,
                Collections.singletonList(identifier), Example.location(45.5001, -73.5001)));
        Example.awaitTask();
    }

    @Test
    public void buildRefusesAGeofenceWithoutIdentifier() {
        try {
            // No identifier is set, and radius is; so the message must name identifier and must
            // not name radius.
            new TSGeofence.Builder().setLatitude(45.5).setLongitude(-73.5).setRadius(200).build();
            fail();
        } catch (TSGeofence.Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("identifier"));
            assertFalse(e.getMessage(), e.getMessage().contains("radius"));
        }
    }

    @Test
    public void geofencesAreAddedReplacedAndRemoved() throws Exception {
        Result added = new Result();
        // Three geofences are added at once. Adding under an existing identifier then replaces
        // that geofence: radius 50 is read back, not 200.
        bgGeo.addGeofences(Arrays.asList(geofence("a"), geofence("b"), geofence("c")), added);
        assertEquals("success", added.get());
        bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2).setRadius(50).build());
        assertEquals(50, GeofenceDAO.getInstance(context).find("a").getRadius(), 0);

        Result removed = new Result();
        bgGeo.removeGeofence("a", removed);
        assertEquals("success", removed.get());
        assertNull(GeofenceDAO.getInstance(context).find("a"));

        Result nothing = new Result();
        // Removing an identifier that is already gone answers failure.
        bgGeo.removeGeofence("a", nothing);
        assertTrue(nothing.get().toString().startsWith("failure"));

        Result all = new Result();
        // An empty list removes every remaining geofence, here b and c.
        bgGeo.removeGeofences(Collections.emptyList(), all);
        assertEquals("success", all.get());
        assertNull(GeofenceDAO.getInstance(context).find("b"));
        assertNull(GeofenceDAO.getInstance(context).find("c"));
    }

    @Test
    public void enterStoresTheLocationPostsTheEventAndEndsTheTask() throws Exception {
        bgGeo.addGeofence(geofence("home"));
        enter("home");

        // Exactly one row: the triggering location is stored once.
        assertEquals(1, LocationDAO.getInstance(context).all().size());
        GeofenceEvent event = (GeofenceEvent) recorder.events.stream().filter(e -> e instanceof GeofenceEvent).findFirst().get();
        assertEquals("home", event.getGeofence().getIdentifier());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getTransition());
        // The receiver's task has ended, so its wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void unknownGeofenceIsLoggedAndNothingStoredAndTheTaskEnds() throws Exception {
        enter("nowhere");

        // An unknown identifier is logged as an error that names it, and nothing is stored.
        assertTrue(log(), log().contains("ERROR nowhere"));
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void persistSubscriberWithoutPluginLicenceStoresNothing() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        // With a PersistEvent subscriber registered, the entry stores no row and the log gets a
        // warning.
        EventBus.getDefault().register(subscriber);
        try {
            bgGeo.addGeofence(geofence("home"));
            enter("home");
        } finally {
            // Unregistered in finally so a failure does not leave it on the default EventBus for
            // later tests.
            EventBus.getDefault().unregister(subscriber);
        }
        assertTrue(LocationDAO.getInstance(context).all().isEmpty());
        assertTrue(log(), log().contains("WARN ⚠️"));
    }
}
