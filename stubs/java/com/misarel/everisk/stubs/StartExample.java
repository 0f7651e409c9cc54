// The start: one Robolectric run of the agent against the stand-ins (core, native library, risk
// server). Not picked up as a test by name; run it with: mvn test -Dtest=StartExample
package com.misarel.everisk.stubs;

import android.os.Looper;

import com.misarel.everisk.util.FR;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        RiskServer server = RiskServer.start();
        try {
            System.setProperty("everisk.urls", server.url());
            // Shows the agent's own log lines, such as the licence outcome.
            ShadowLog.stream = System.out;
            FR.a(RuntimeEnvironment.getApplication(), System.getProperty("everisk.native"));
            // The checkers run on their own timers; the main looper carries what they post to it.
            for (int i = 0; i < 12; i++) {
                Thread.sleep(1000);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            for (JSONObject message : server.messages()) {
                System.out.println(message.optString("protol_type") + " " + message);
            }
        } finally {
            server.stop();
        }
    }
}
