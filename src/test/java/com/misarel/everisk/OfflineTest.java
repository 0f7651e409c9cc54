/*
 * Runs the agent with everisk.offline set. Per the assertions, that start creates none of the
 * named checkers and sends nothing to the server. A result is instead handed to the listener
 * registered under its type, by way of the main looper, which the test drains with
 * Harness.idleMain.
 */
package com.misarel.everisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.core.loaderUtils.a;
import com.misarel.everisk.upload.UploadReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    // Job 6: with a key saying online false and no licence in it, no checker runs and nothing
    // reaches the server; results go to the app's listeners, on the main thread.
    @Test
    public void offlineResultsGoToListenersOnMainThread() throws Exception {
        // The property must be set before Harness.start, and only takes effect if this is the
        // first start in the JVM, because a later start reuses the running agent.
        System.setProperty("everisk.offline", "true");
        Harness.start(new JSONObject());
        for (String name : new String[]{"keepalive", "startup", "license", "config"}) {
            assertNull(name, CheckerManager.getInstance().getChecker(name));
        }
        List<String> heard = new ArrayList<String>();
        // Each call records the type, the message's protol_type, and whether it ran on the main
        // looper, which gives for example "start start true".
        Object listener = new Object() {
            public void onResult(Object type, JSONObject msg) {
                heard.add(type + " " + msg.optString("protol_type") + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        };
        // The listener is registered under the key start only, matching the report type below.
        a.l().put("start", Collections.singleton(listener));
        // handle returns false because the report is not uploaded while offline.
        assertFalse(new UploadReceiver().handle(Harness.report("start", new JSONObject())));
        // Polls up to 30 times, 100 ms apart, draining the main looper each time, until the
        // listener has fired.
        for (int i = 0; i < 30 && heard.isEmpty(); i++) {
            Harness.idleMain(100);
        }
        assertEquals(Collections.singletonList("start start true"), heard);
        assertTrue(Harness.server.messages().isEmpty());
    }
}
