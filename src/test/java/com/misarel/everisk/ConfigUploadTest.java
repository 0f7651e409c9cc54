/*
 * Tests configuration loading and the upload path against the RiskServer that Harness starts with
 * a fixed configuration. Reports built by Harness.report go through UploadReceiver,
 * DownloadReceiver or KeepaliveReceiver, and the tests then read what the server recorded, by
 * type. The tests change everisk.urls and the agent's enabled flag, which are shared across the
 * JVM, and put them back in finally blocks.
 */
package com.misarel.everisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.checkers.devicereuse.DeviceReuseChecker;
import com.misarel.everisk.checkers.host.HostFraudChecker;
import com.misarel.everisk.checkers.httpdServer.HttpdServerChecker;
import com.misarel.everisk.download.DownloadReceiver;
import com.misarel.everisk.keepalive.KeepaliveReceiver;
import com.misarel.everisk.upload.UploadReceiver;
import com.misarel.everisk.util.CommonUtils;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigUploadTest {

    @Before
    public void setUp() throws Exception {
        // This configuration only applies if this is the first Harness.start in the JVM, because
        // later calls return the running server without calling setConfig. A wait_time_base of 1,
        // with step 0 and max 1, sets the back-off that uploadWaitsBackOffAndRetries times.
        Harness.start(new JSONObject("{\"checker\":{\"device_reuse\":{\"period\":60},\"host\":{\"period\":-1}},"
                + "\"http_time\":{\"wait_time_base\":1,\"wait_time_step_value\":0,\"wait_time_max\":1}}"));
    }

    // Job 3: the server's configuration is loaded, cached and reloaded; a configured period replaces
    // a checker's default, a non-positive one keeps it.
    @Test
    public void configurationIsLoadedCachedAndReloaded() throws Exception {
        assertTrue(ConfigLoader.isLoaded());
        // A positive configured period replaces the default, so device_reuse reports 60.
        assertEquals("60", new DeviceReuseChecker().getConfig().getPeriod());
        // Host is configured with -1, which is not positive, so the checker keeps its default of
        // 30.
        assertEquals("30", new HostFraudChecker().getConfig().getPeriod());
        JSONObject loaded = ConfigLoader.rootConfig;
        // Clearing rootConfig forces reload to read the configuration again. Comparing the JSON
        // text shows that the reloaded copy matches the first load.
        ConfigLoader.rootConfig = null;
        ConfigLoader.reload();
        assertEquals(loaded.toString(), ConfigLoader.rootConfig.toString());
        // Position has no entry in the configuration, so load returns null for it.
        assertNull(ConfigLoader.load("position"));
    }

    // Job 4: a report goes to the business URLs in order until one takes it, as the envelope, and
    // the server's reply reaches the checker's callback.
    @Test
    public void uploadTriesUrlsInOrderAndRepliesToCallback() throws Exception {
        int closedPort;
        // Binding port 0 picks a free loopback port. Closing the socket at once leaves that port
        // refusing connections, so the first URL fails and the second URL, the harness server,
        // takes the report.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("everisk.urls", "http://127.0.0.1:" + closedPort + "," + Harness.server.url());
        try {
            // sendFailCount is shared static state, so it is read before sending. Exactly one more
            // failure is expected, from the refused port.
            int failed = CommonUtils.sendFailCount;
            List<Object> replies = new ArrayList<Object>();
            CheckResult result = Harness.report("ordered", new JSONObject().put("k", 1));
            // The listener collects whatever the callback receives. The reply arrives as a byte
            // array holding the server's JSON, which is why it is cast and parsed below.
            result.setListener(replies::add);
            assertTrue(new UploadReceiver().handle(result));
            assertEquals(failed + 1, CommonUtils.sendFailCount);
            JSONObject got = Harness.server.messages("ordered").get(0);
            // The envelope carries agent_id, start_id and udid, with the report itself nested
            // under data.
            assertEquals("stub-agent", got.getString("agent_id"));
            assertEquals(CommonUtils.nextStartId(), got.getLong("start_id"));
            assertEquals(CommonUtils.getUdid(), got.getString("udid"));
            assertEquals(1, got.getJSONObject("data").getInt("k"));
            assertEquals(0, new JSONObject(new String((byte[]) replies.get(0))).getInt("status"));
        } finally {
            // The URL list is reset to the single harness URL even when an assertion fails, so
            // later tests do not try the refused port first.
            System.setProperty("everisk.urls", Harness.server.url());
        }
    }

    // Job 4: when no URL takes a report, the sender waits the configured http_time back-off and retries.
    @Test
    public void uploadWaitsBackOffAndRetries() {
        // The server turns away the next request, so the first pass over the URLs fails and the
        // sender has to back off.
        Harness.server.refuse(1);
        long start = System.nanoTime();
        assertTrue(new UploadReceiver().handle(Harness.report("retried", new JSONObject())));
        // Dividing elapsed nanoseconds by 1000000 gives milliseconds. With base 1, step 0 and max
        // 1, the wait is expected to be about one second, so any value from 1000 up to 5000 ms
        // passes.
        long waited = (System.nanoTime() - start) / 1000000L;
        assertTrue("waited " + waited, waited >= 1000 && waited < 5000);
        // Only the retried send is recorded under this type.
        assertEquals(1, Harness.server.messages("retried").size());
    }

    // Jobs 4 and 22: with riskd_http and riskd_httpdata, sent results are kept and the status page,
    // on the next port when 10086 is taken, lists them newest first, one whose reply is not JSON too.
    @Test
    public void statusPageListsSentResultsNewestFirst() throws Exception {
        // The flags are set before beforeRun so the checker sees them when it starts the status
        // page.
        System.setProperty("everisk.debug_flags", "riskd_http,riskd_httpdata");
        // Holding 10086 open for the whole block forces the status page onto the next port, 10087.
        try (ServerSocket taken = new ServerSocket(10086)) {
            new HttpdServerChecker().beforeRun();
            // pendingResults is shared static state. Clearing it removes results from earlier
            // tests, so the page shows only the ones added here.
            CommonUtils.pendingResults.clear();
            CheckResult first = Harness.report("first_sent", new JSONObject());
            assertTrue(new UploadReceiver().handle(first));
            assertTrue(new UploadReceiver().handle(Harness.report("second_sent", new JSONObject())));
            assertTrue(CommonUtils.pendingResults.contains(first));
            CheckResult unparsed = Harness.report("unparsed_reply", new JSONObject());
            // setName gives this result an HTML string that is not JSON, and the page must still
            // list it.
            unparsed.setName("<html>bad gateway</html>");
            // Index 0 holds the oldest entry. Per the assertions below, the page shows it last,
            // after first_sent.
            CommonUtils.pendingResults.add(0, unparsed);
            String page = null;
            // The server starts in the background, so the page is fetched up to 50 times, 100 ms
            // apart (about five seconds). If every fetch fails, page stays null.
            for (int i = 0; i < 50 && page == null; i++) {
                try (InputStream in = new URL("http://127.0.0.1:10087/").openStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            // second_sent must appear after the start of the page and before first_sent, which is
            // newest-first order.
            assertTrue(page.indexOf("second_sent") > 0 && page.indexOf("second_sent") < page.indexOf("first_sent"));
            assertTrue(page.indexOf("unparsed_reply") > page.indexOf("first_sent"));
        }
    }

    // Job 5: while the agent is disabled, uploads and downloads are dropped and keepalive still goes.
    @Test
    public void disabledAgentSendsOnlyKeepalive() throws Exception {
        // The enabled flag is static agent state, so it is set back to true in finally to keep the
        // other tests in this JVM working.
        Agent.setEnabled(false);
        try {
            // A dropped report makes upload and download return false, while keepalive returns
            // true and reaches the server.
            assertFalse(new UploadReceiver().handle(Harness.report("dropped", new JSONObject())));
            assertFalse(new DownloadReceiver().handle(Harness.report("dropped", new JSONObject())));
            assertTrue(new KeepaliveReceiver().handle(Harness.report("alive", new JSONObject())));
            assertEquals(1, Harness.server.messages("alive").size());
            assertTrue(Harness.server.messages("dropped").isEmpty());
        } finally {
            Agent.setEnabled(true);
        }
    }
}
