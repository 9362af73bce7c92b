/*
 * Tests the logger's path from log calls into its record table and out to an HTTP receiver.
 * Stopping tracking writes an INFO record, which must then show up both in log() and in the body
 * an HttpReceiver keeps. destroyLog must leave log() empty, and setLogLevel must filter records by
 * severity.
 */
package com.rensatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.logger.TSLog;
import com.rensatro.stubs.HttpReceiver;

import org.junit.Test;

public class LogTest extends AppTestBase {

    /**
     * Asks TSLog to upload the records to url with a fresh SQLQuery, then returns whatever the
     * Result callback delivered: "success" or a text starting with "failure".
     */
    private Object upload(String url) throws Exception {
        Result result = new Result();
        TSLog.uploadLog(context, url, SQLQuery.create(), result);
        return result.get();
    }

    @Test
    public void recordsReachTheTableAndTheServer() throws Exception {
        BackgroundGeolocation.getInstance(context).stop(new Result());
        assertTrue(log(), log().contains("INFO stop: tracking is off"));

        String url;
        try (HttpReceiver server = new HttpReceiver()) {
            url = server.url();
            assertEquals("success", upload(url));
            assertTrue(server.received().get(0).contains("stop: tracking is off"));
        }
        // The try block has closed the receiver, so nothing listens at the same url any more and
        // the upload is expected to report failure.
        assertTrue(upload(url).toString().startsWith("failure"));
    }

    @Test
    public void destroyLogEmptiesTheTable() throws Exception {
        TSLog.logger.info("a record");
        Result result = new Result();
        BackgroundGeolocation.getInstance(context).destroyLog(result);
        assertEquals("success", result.get());
        assertEquals("", log());
    }

    @Test
    public void recordsBelowTheLevelAreDropped() {
        // At level 1 the test expects WARN records to be dropped while ERROR records are kept.
        TSLog.setLogLevel(1);
        TSLog.logger.warn("a warning");
        TSLog.logger.error("an error");
        assertFalse(log().contains("a warning"));
        assertTrue(log().contains("ERROR an error"));
    }
}
