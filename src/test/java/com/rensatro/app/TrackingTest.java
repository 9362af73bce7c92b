/*
 * Tests the tracking engine under Robolectric by feeding positions through the shadow
 * LocationManager. Results are observed three ways: through Result callbacks, through an EventBus
 * Recorder, and through LocationDAO and TSConfig state. enable() grants fine-location permission,
 * sets enabled and registers the recorder, and the @After method unregisters it so later tests
 * receive no events. The tests cover permission handling, tracking mode 1 with the odometer, stop,
 * changePace, config merging that survives newSingletons(), and the shouldPersist rules.
 */
package com.rensatro.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.TrackingService;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackingTest extends AppTestBase {
    private final LocationManager locationManager = context.getSystemService(LocationManager.class);
    private final Example.Recorder recorder = new Example.Recorder();

    /**
     * The unregister call is guarded because only tests that call enable() register the recorder.
     */
    @After
    public void unregister() {
        if (EventBus.getDefault().isRegistered(recorder)) {
            EventBus.getDefault().unregister(recorder);
        }
    }

    /**
     * The main looper is first advanced 5 seconds, so consecutive fixes are spaced apart in time.
     * The fix's elapsed-realtime stamp is then set from that advanced clock, so it counts as
     * current. The final idle runs the listener callbacks that simulateLocation queued on the main
     * looper.
     */
    private Location move(double latitude, double longitude) {
        Location location = Example.location(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return location;
    }

    private void enable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("enabled", true));
        EventBus.getDefault().register(recorder);
    }

    @Test
    public void requestLocationAnswersWithTheDevicePositionOrAnError() throws Exception {
        // No permission has been granted yet, so the callback answers with PERMISSION_DENIED
        // instead of a position.
        Result denied = new Result();
        TrackingService.requestLocation(context, denied);
        assertEquals(TrackingService.PERMISSION_DENIED, denied.get());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // A position is simulated before the second request so there is one to answer with. The
        // answer must be a TSLocation carrying exactly 45.5, -73.5.
        move(45.5, -73.5);
        Result result = new Result();
        TrackingService.requestLocation(context, result);
        Location location = ((TSLocation) result.get()).getLocation();
        assertEquals(45.5, location.getLatitude(), 1e-9);
        assertEquals(-73.5, location.getLongitude(), 1e-9);
    }

    @Test
    public void trackingModeOneDeliversPositionsAndGrowsTheOdometerUntilStop() throws Exception {
        // A fix at 45.5 comes in before changeTrackingMode(1). That call must answer with a
        // TSLocation, and that fix must add nothing to the events or the odometer.
        enable();
        move(45.5, -73.5);
        Result result = new Result();
        TrackingService.changeTrackingMode(context, 1, result);
        assertTrue(result.get() instanceof TSLocation);

        // Each step is 0.001° of latitude, about 111 m. Two fixes give two events and two stored
        // rows, and the odometer equals only the first-to-second distance (within 0.01 m).
        Location first = move(45.501, -73.5);
        Location second = move(45.502, -73.5);
        assertEquals(2, recorder.events.size());
        assertEquals(first.distanceTo(second), TSConfig.getInstance(context).getOdometer(), 0.01);
        assertEquals(2, LocationDAO.getInstance(context).all().size());

        Result stopped = new Result();
        BackgroundGeolocation.getInstance(context).stop(stopped);
        assertEquals("success", stopped.get());
        // After stop answers "success", a further fix adds no event and enabled reads false.
        move(45.503, -73.5);
        assertEquals(2, recorder.events.size());
        assertFalse(TSConfig.getInstance(context).getEnabled());
    }

    @Test
    public void changePaceNeedsTrackingAndStartsOrStopsTheUpdates() throws Exception {
        // Before enable(), changePace(true) is refused and isMoving stays false.
        Result refused = new Result();
        BackgroundGeolocation.getInstance(context).changePace(true, refused);
        assertTrue(refused.get().toString().startsWith("failure"));
        assertFalse(TSConfig.getInstance(context).getIsMoving());

        enable();
        Result moving = new Result();
        BackgroundGeolocation.getInstance(context).changePace(true, moving);
        assertEquals("success", moving.get());
        assertTrue(TSConfig.getInstance(context).getIsMoving());
        // While moving, one fix yields one event. After changePace(false) the next fix adds none
        // and isMoving turns false.
        move(45.5, -73.5);
        assertEquals(1, recorder.events.size());

        BackgroundGeolocation.getInstance(context).changePace(false, new Result());
        move(45.6, -73.5);
        assertEquals(1, recorder.events.size());
        assertFalse(TSConfig.getInstance(context).getIsMoving());
    }

    @Test
    public void configIsMergedAndOutlivesItsInstance() throws Exception {
        // "maybe" is not a boolean, and the test expects enabled to read false. The unknown key
        // must be accepted without error, and the other keys must still be merged.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject()
                .put("trackingMode", 0)
                .put("enabled", "maybe")
                .put("maxDaysToPersist", 2)
                .put("params", new JSONObject().put("device", "d1"))
                .put("unknown", 1));
        // newSingletons() replaces the instances, so the values checked below must have outlived
        // the TSConfig that received them.
        newSingletons();

        TSConfig config = TSConfig.getInstance(context);
        assertEquals(0, config.getTrackingMode());
        assertFalse(config.getEnabled());
        assertEquals(2, config.getMaxDaysToPersist());
        assertEquals("d1", config.getParams().getString("device"));
    }

    @Test
    public void shouldPersistFollowsPersistAndMaxDays() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject().put("maxDaysToPersist", 2));
        Location old = Example.location(45.5, -73.5);
        // The timestamp is 3 × 24 × 3600 × 1000 = 259,200,000 ms old, past the 2-day limit, so
        // this fix is rejected while a current one is kept.
        old.setTime(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        assertTrue(config.shouldPersist(new TSLocation(context, Example.location(45.5, -73.5), ActivityRecognitionService.getMostProbableActivity())));
        assertFalse(config.shouldPersist(new TSLocation(context, old, ActivityRecognitionService.getMostProbableActivity())));

        // Setting persist to false rejects even a current fix, whatever its age.
        config.updateWithJSONObject(new JSONObject().put("persist", false));
        assertFalse(config.shouldPersist(new TSLocation(context, Example.location(45.5, -73.5), ActivityRecognitionService.getMostProbableActivity())));
    }
}
