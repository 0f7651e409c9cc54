/*
 * Checks that an instruction queued in the server's keepalive reply makes the agent start an
 * activity, and that a repeat from the same source is suppressed. The keepalive checker is run
 * directly. nextAlert drains the main looper through Harness.idleMain until an activity start
 * shows up.
 */
package com.misarel.everisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import com.misarel.everisk.checkers.BaseChecker;
import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.util.LoaderNames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KeepaliveTest {

    /**
     * Polls up to 10 times, each time sleeping 100 ms and then idling the main looper, so about
     * one second in all. Returning null is how the test shows that a repeated instruction started
     * nothing.
     */
    private static Intent nextAlert(ShadowApplication app) throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 10 && intent == null; i++) {
            Harness.idleMain(100);
            intent = app.getNextStartedActivity();
        }
        return intent;
    }

    // Job 7: an instruction in a keepalive reply starts the core's alert activity, once per source.
    @Test
    public void instructionStartsAlertOncePerSource() throws Exception {
        Harness.start(new JSONObject());
        BaseChecker keepalive = CheckerManager.getInstance().getChecker("keepalive");
        ShadowApplication app = Shadows.shadowOf((Application) Agent.getContext());
        // In the alertActionKey extra, title is copied as title, message appears as body, and
        // action as action.
        JSONObject instruction = new JSONObject().put("source", "root").put("title", "t").put("message", "m").put("action", "exit");
        Harness.server.queueInstruction(instruction);
        keepalive.run();
        Intent alert = nextAlert(app);
        assertEquals(LoaderNames.ENTRY_CLASS, alert.getComponent().getClassName());
        JSONObject shown = new JSONObject(alert.getStringExtra("alertActionKey"));
        assertEquals("t", shown.getString("title"));
        assertEquals("m", shown.getString("body"));
        assertEquals("exit", shown.getString("action"));
        // The same instruction from the same source, queued again, must not start a second alert.
        Harness.server.queueInstruction(instruction);
        keepalive.run();
        assertNull(nextAlert(app));
        // put changes source on the same object in place, so this instruction differs only in its
        // source and is expected to alert again.
        Harness.server.queueInstruction(instruction.put("source", "hook"));
        keepalive.run();
        assertEquals(LoaderNames.ENTRY_CLASS, nextAlert(app).getComponent().getClassName());
    }
}
