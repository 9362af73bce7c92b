/*
 * Checks JsCommand's queue through the log: commands run in order, a failing one does not stop
 * those after it, and a single command turns tracking off.
 */
package com.rensatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.JsCommand;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BridgeTest extends AppTestBase {

    @Test
    public void queueRunsInOrderAndGoesOnAfterAFailure() throws Exception {
        // Three commands: the outer two are the same, and the middle one is named nosuch. The test
        // expects the error between two stop entries.
        JsCommand.enqueue(context, new JSONArray("[[\"\"], [\"nosuch\"], [\"\"]]"));
        Example.awaitQueue();

        String log = log();
        int firstStop = log.indexOf("stop: tracking is off");
        int failure = log.indexOf("ERROR ‼️ nosuch");
        // Searching from just past the first match finds the second occurrence, so the order check
        // needs both stops.
        int secondStop = log.indexOf("stop: tracking is off", firstStop + 1);
        assertTrue(log, firstStop >= 0 && failure > firstStop && secondStop > failure);
    }

    @Test
    public void singleCommandStopsTracking() throws Exception {
        // Tracking is switched on first so that the command has something to turn off.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("enabled", true));

        JsCommand.enqueue(context, new JSONArray("[\"\"]"));
        Example.awaitQueue();

        assertFalse(TSConfig.getInstance(context).getEnabled());
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences exactly, even one at the end of the log; for example, two occurrences give
        // three pieces.
        assertEquals(1, log().split("stop: tracking is off", -1).length - 1);
    }
}
