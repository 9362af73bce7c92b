/*
 * Checks licensing outcomes under Robolectric. SettingsManager.startAccess shows a toast once the
 * main looper runs, after which LicenseChecker, access and applied settings all answer false. Two
 * further tests call a and check its boolean answer and the number of error logs.
 */
package com.rensatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.settings.SettingsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LicenseTest extends AppTestBase {

    @Test
    public void appIsNotLicensedAndTheReportIsShown() {
        SettingsManager.startAccess(context);
        // Runs pending main-looper work before the toast count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertFalse(LicenseChecker.isLicensed(context));
        assertFalse(SettingsManager.isAccessAllowed(context));
        assertFalse(SettingsManager.isSettingsApplied());
    }

    @Test
    public void pluginIsNotLicensedOnceConfigured() {
        a.a().a(context, a.c);
        assertFalse(a.a().a(context));
    }

    @Test
    public void pluginLoadingLogsEachClassItCannotLoadAndGoesOn() throws Exception {
        a.a().a(context, new JSONObject().put("first", a.c).put("second", 2));
        // Counts ERROR entries with an empty tag in Robolectric's captured Log output; two are
        // expected for an object with two entries.
        assertEquals(2, ShadowLog.getLogs().stream().filter(log -> log.type == Log.ERROR && log.tag.isEmpty()).count());
    }
}
