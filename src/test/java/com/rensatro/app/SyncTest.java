/*
 * Tests how stored locations travel to the configured server. Before each test a new HttpReceiver
 * is started and the config's url is pointed at it, with params device=d1. Locations are then
 * persisted through LocationDAO and sent with sync. The tests check what the receiver got and what
 * stayed in the table after success, an HTTP error, no listener, the maxRecordsToPersist limit and
 * a geofence entry with autoSync.
 */
package com.rensatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.google.android.gms.location.Geofence;
import com.rensatro.stubs.HttpReceiver;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SyncTest extends AppTestBase {
    private HttpReceiver server;
    private LocationDAO dao;

    /**
     * A new receiver per test means received() starts empty. Its free loopback port changes from
     * test to test, so the config url is rewritten each time.
     */
    @Before
    public void startServer() throws Exception {
        server = new HttpReceiver();
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                .put("url", server.url()).put("params", new JSONObject().put("device", "d1")));
        dao = LocationDAO.getInstance(context);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Only the latitude varies, and it is the value later read back to tell rows apart; the
     * longitude is fixed at -73.5.
     */
    private void store(double latitude) {
        dao.persist(new TSLocation(context, Example.location(latitude, -73.5), ActivityRecognitionService.getMostProbableActivity()));
    }

    private Object sync() throws Exception {
        Result result = new Result();
        BackgroundGeolocation.getInstance(context).sync(result);
        return result.get();
    }

    @Test
    public void storedLocationsAreSentInOnePostAndDeleted() throws Exception {
        // With an empty table the answer is an empty list. The single request counted after the
        // next sync shows that this call posted nothing.
        assertEquals(Collections.emptyList(), sync());
        store(45.1);
        store(45.2);

        // Two rows give a two-element answer but only one request, whose body carries the params
        // key device next to a two-element location array.
        assertEquals(2, ((List<?>) sync()).size());
        assertEquals(1, server.received().size());
        JSONObject body = new JSONObject(server.received().get(0));
        assertEquals("d1", body.getString("device"));
        assertEquals(2, body.getJSONArray("location").length());
        assertTrue(dao.all().isEmpty());
    }

    @Test
    public void refusedLocationsAreKept() throws Exception {
        store(45.1);
        // The receiver now answers 500, so sync reports exactly "failure: HTTP 500" and the row is
        // kept for a later attempt.
        server.answer(500);
        assertEquals("failure: HTTP 500", sync());
        assertEquals(1, dao.all().size());

        // Once the receiver is closed the connection itself fails, and the row still stays.
        server.close();
        assertTrue(sync().toString().startsWith("failure"));
        assertEquals(1, dao.all().size());
    }

    @Test
    public void storeKeepsWithinMaxRecords() throws Exception {
        // With a limit of 2, storing 45.1, 45.2 and 45.3 leaves two rows. The test expects 45.2
        // first, so the earliest row, 45.1, is the one removed.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        store(45.1);
        store(45.2);
        store(45.3);

        assertEquals(2, dao.all().size());
        assertEquals(45.2, dao.all().get(0).getJson().getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void geofenceEnterWithAutoSyncReachesTheServer() throws Exception {
        // With autoSync on, a geofence ENTER broadcast for "home" is expected to store a location
        // and post it at once. After Example.awaitTask() the receiver should hold one request and
        // the table should be empty.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", true));
        BackgroundGeolocation.getInstance(context).addGeofence(GeofenceTest.geofence("home"));
        context.sendBroadcast(Example.transitionIntent(context, Geofence.GEOFENCE_TRANSITION_ENTER,
                Collections.singletonList("home"), Example.location(45.5001, -73.5001)));
        Example.awaitTask();

        assertEquals(1, server.received().size());
        assertTrue(dao.all().isEmpty());
    }
}
