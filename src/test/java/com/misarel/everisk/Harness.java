package com.misarel.everisk;

import android.os.Looper;

import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.stubs.RiskServer;
import com.misarel.everisk.util.FR;

import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Starts the risk-server stand-in and the agent once per test JVM, as the core does, and waits for
 * what reaches the server.
 */
public final class Harness {
    public static RiskServer server;

    public static synchronized RiskServer start(JSONObject config) throws Exception {
        if (server == null) {
            server = RiskServer.start();
            server.setConfig(config);
            System.setProperty("everisk.urls", server.url());
            FR.a(RuntimeEnvironment.getApplication(), System.getProperty("everisk.native"));
        }
        return server;
    }

    /** A report as a checker makes it: the envelope of the given type around data. */
    public static CheckResult report(String type, JSONObject data) {
        return new CheckResult(type, ServerClient.getInstance().buildMessage(type, data).toString());
    }

    /** Waits up to 10 s until the server holds at least n messages of the type. */
    public static List<JSONObject> await(String type, int n) throws InterruptedException {
        for (int i = 0; i < 100 && server.messages(type).size() < n; i++) {
            Thread.sleep(100);
        }
        return server.messages(type);
    }

    /** Lets the agent's background threads post to the main looper, then runs what they posted. */
    public static void idleMain(long millis) throws InterruptedException {
        Thread.sleep(millis);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
