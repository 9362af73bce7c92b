/*
 * Base for the Robolectric tests. Before each test it nulls the static instance field of seven
 * library singletons by reflection, so that getInstance builds them afresh against the new
 * application. It also sets TSLog's level to 5. Subclasses read the log through log() and use
 * Result as a callback that keeps the first value any of its methods receives.
 */
package com.rensatro.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.data.sqlite.TSDatabase;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a new application from Robolectric: the library's singletons are made anew for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Re-read each time JUnit builds a test object, so each test sees the application Robolectric
     * made for it.
     */
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void newSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{TSConfig.class, BackgroundGeolocation.class, TSDatabase.class, GeofenceDAO.class,
                LocationDAO.class, TSLocationManager.class, BackgroundTaskManager.class}) {
            // If a listed class has no field named instance, this throws NoSuchFieldException and
            // every test fails before it starts.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // The field is static, so the target object is null.
            instance.set(null, null);
        }
        TSLog.setLogLevel(5);
    }

    protected String log() {
        // Tests search this text for the entries they expect.
        return TSLog.getLog(context, SQLQuery.create());
    }

    /** What a callback of the library was handed, whichever thread it comes on. */
    protected static class Result implements TSCallback, TSLocationCallback, TSSyncCallback {
        /**
         * Completed once: later complete calls return false and are ignored, so only the first
         * answer counts.
         */
        private final CompletableFuture<Object> future = new CompletableFuture<>();

        public void onSuccess() { future.complete("success"); }
        public void onFailure(String error) { future.complete("failure: " + error); }
        public void onLocation(TSLocation location) { future.complete(location); }
        /**
         * Error codes arrive as Integers, for example TrackingService's 1 or 2.
         */
        public void onError(Integer errorCode) { future.complete(errorCode); }
        public void onSuccess(List<LocationModel> locations) { future.complete(locations); }

        /** Runs the main looper until the answer has come (5 s at most). */
        public Object get() throws Exception {
            // Up to 500 rounds of 10 ms. Each round runs pending main-looper tasks, because
            // callbacks posted there would not run while the test thread waits. After that it
            // returns "no answer" instead of throwing, so the test fails on its assertion.
            for (int i = 0; i < 500 && !future.isDone(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return future.getNow("no answer");
        }
    }
}
