/*
 * Runs each checker directly against the agent that Harness started, and asserts on the messages
 * the RiskServer records, by type and by index within that type. The server, the cache and statics
 * such as ConfigLoader.rootConfig and CommonUtils.systemProps are shared across tests. So each
 * test counts the existing messages first, reads from that index onward, and restores in a finally
 * block the state it swaps in. The helpers wait by polling: data waits for a message, assertNoMore
 * sleeps one second before checking the count, and waitUntil polls a condition for about ten
 * seconds. Network, packages, location and sensors are set up through Robolectric shadows.
 */
package com.misarel.everisk.checkers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misarel.everisk.Agent;
import com.misarel.everisk.Harness;
import com.misarel.everisk.checkers.apkinfo.ApkInfoChecker;
import com.misarel.everisk.checkers.apkinfo.scan.ApkInfoScanner;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.checkers.crash.CrashChecker;
import com.misarel.everisk.checkers.debug.DebugChecker;
import com.misarel.everisk.checkers.debug.probe.DebugDetector;
import com.misarel.everisk.checkers.devicereuse.DeviceReuseChecker;
import com.misarel.everisk.checkers.devinfo.DevInfoChecker;
import com.misarel.everisk.checkers.emulator.EmulatorChecker;
import com.misarel.everisk.checkers.gyroscope.GyroscopeChecker;
import com.misarel.everisk.checkers.gyroscope.sensor.GyroscopeSensorListener;
import com.misarel.everisk.checkers.host.HostFraudChecker;
import com.misarel.everisk.checkers.position.PositionChecker;
import com.misarel.everisk.checkers.riskapp.RiskAppChecker;
import com.misarel.everisk.checkers.startup.StartupChecker;
import com.misarel.everisk.checkers.udidsync.UdidSyncChecker;
import com.misarel.everisk.checkers.userdata.UserDataChecker;
import com.misarel.everisk.core.loaderUtils.a;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.CoreBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CheckersTest {

    @Before
    public void setUp() throws Exception {
        Harness.start(new JSONObject());
    }

    private static int count(String type) {
        return Harness.server.messages(type).size();
    }

    /** The data of message number index (0-based) of the type, waiting for it. */
    private static JSONObject data(String type, int index) throws Exception {
        // Waits for index + 1 messages because index is 0-based; index 2, for example, needs three
        // messages.
        List<JSONObject> got = Harness.await(type, index + 1);
        assertTrue(type + " #" + index + " not sent", got.size() > index);
        return got.get(index).getJSONObject("data");
    }

    private static void assertNoMore(String type, int expected) throws InterruptedException {
        // A fixed one-second pause gives an unwanted send time to arrive before the count is
        // checked.
        Thread.sleep(1000);
        assertEquals(expected, count(type));
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms up to 100 times, about ten seconds, then asserts once more, so a
        // timeout fails the test instead of returning quietly.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static ShadowConnectivityManager connectivity() {
        return shadowOf((ConnectivityManager) Agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static NetworkInfo activeNetwork() {
        return ((ConnectivityManager) Agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /**
     * A connected Wi-Fi NetworkInfo, for the checkers whose tests expect them to send only on
     * Wi-Fi.
     */
    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    /** Installs a non-system package whose sourceDir is a small jar with a manifest. */
    private static void install(String pkg, String version) throws Exception {
        // The jar is written to the app's files dir so sourceDir points at a readable archive. The
        // archive holds only a manifest whose Created-By is the package name.
        File apk = new File(Agent.getContext().getFilesDir(), pkg + ".jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Created-By", pkg);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(apk), manifest)) {
            out.flush();
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        // Installing the same package name again is how the apk_info test makes an update.
        shadowOf(Agent.getContext().getPackageManager()).installPackage(info);
    }

    @Test // dev_info: a "devinfo" message; the first snapshot is cached under K_MSG_DEV and never overwritten
    public void devInfoReportsAndCachesFirstSnapshot() throws Exception {
        // Removing K_MSG_DEV first makes the run below produce the first snapshot.
        CacheStore.remove("K_MSG_DEV");
        int before = count("devinfo");
        new DevInfoChecker().run();
        JSONObject sent = data("devinfo", before);
        JSONObject cached = CacheStore.getJson("K_MSG_DEV");
        // The cached copy must match the data just sent, compared as JSON text.
        assertEquals(sent.toString(), cached.toString());
        // The cached imei is replaced with a marker. The second run still sends the live imei and
        // must leave the marker in the cache.
        cached.put("imei", new JSONArray().put("first"));
        CacheStore.putJson("K_MSG_DEV", cached);
        new DevInfoChecker().run();
        assertEquals(sent.get("imei").toString(), data("devinfo", before + 1).get("imei").toString());
        assertEquals("first", CacheStore.getJson("K_MSG_DEV").getJSONArray("imei").getString(0));
    }

    @Test // startup: a "start" message naming the app's package
    public void startupReportsPackage() throws Exception {
        int before = count("start");
        new StartupChecker().run();
        assertEquals(Agent.getContext().getPackageName(), data("start", before).getString("pkg_name"));
    }

    @Test // crash: nothing on 2G; on Wi-Fi a "crash" message, and the file is deleted after status 0,
          // not the other log, written while that upload waits
    public void crashSentOnlyOnWifiThenDeleted() throws Exception {
        // Both files sit in the plugin home dir. Only crash_primary exists when the checker runs;
        // crash_secondary is written later, while the upload is waiting to retry.
        File file = new File(CoreBridge.getPluginHomeDir(), "crash_primary.json");
        File secondary = new File(CoreBridge.getPluginHomeDir(), "crash_secondary.json");
        Files.write(file.toPath(), "{\"reason\":\"boom\"}".getBytes(StandardCharsets.UTF_8));
        int before = count("crash");
        // On the default network, which is not Wi-Fi, no crash message arrives within a second and
        // the file stays.
        new CrashChecker().run();
        assertNoMore("crash", before);
        assertTrue(file.exists());
        NetworkInfo old = activeNetwork();
        connectivity().setActiveNetworkInfo(wifi());
        JSONObject root = ConfigLoader.rootConfig;
        // A base of 2 with step 0 makes the back-off after the refusal long enough to write the
        // second file during it.
        ConfigLoader.rootConfig = new JSONObject("{\"http_time\":{\"wait_time_base\":2,\"wait_time_step_value\":0}}");
        try {
            int failed = CommonUtils.sendFailCount;
            // The server refuses the first attempt so that the upload enters its back-off.
            Harness.server.refuse(1);
            new CrashChecker().run();
            // A rise in sendFailCount means the refused attempt has happened and the sender is now
            // waiting.
            waitUntil(() -> CommonUtils.sendFailCount > failed);
            Files.write(secondary.toPath(), "{\"reason\":\"later\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals("boom", data("crash", before).getString("reason"));
            // After the status-0 reply the primary file is deleted, while the secondary, written
            // during the wait, remains.
            waitUntil(() -> !file.exists());
            assertTrue(secondary.exists());
        } finally {
            ConfigLoader.rootConfig = root;
            secondary.delete();
            connectivity().setActiveNetworkInfo(old);
        }
    }

    @Test // emulator: ro.kernel.qemu=1 gives type "qemu"; a whitelisted type sends nothing
    public void emulatorReportsQemuUnlessWhitelisted() throws Exception {
        JSONObject root = ConfigLoader.rootConfig;
        int before = count("emulator");
        // The override is removed in finally so later emulator checks see no qemu property.
        CommonUtils.systemProps.put("ro.kernel.qemu", "1");
        try {
            new EmulatorChecker().run();
            assertEquals("qemu", data("emulator", before).getString("type"));
            // The whitelist holds QEMU in upper case while the reported type is qemu, so the test
            // expects the match to ignore case.
            ConfigLoader.rootConfig = new JSONObject("{\"checker\":{\"emulator\":{\"whitelist\":[\"QEMU\"]}}}");
            new EmulatorChecker().run();
            // before + 1 counts only the message from the first run.
            assertNoMore("emulator", before + 1);
        } finally {
            ConfigLoader.rootConfig = root;
            CommonUtils.systemProps.remove("ro.kernel.qemu");
        }
    }

    @Test // debug: an open probe port makes the poller send a "debug" message; the probe hangs up
    public void debugReportsOpenProbePort() throws Exception {
        int before = count("debug");
        try (ServerSocket probe = new ServerSocket(27042, 50, InetAddress.getByName("127.0.0.1"))) {
            new DebugChecker().run();
            assertTrue(data("debug", before).has("type"));
            // The checker connects to the port. A read of -1 within three seconds shows it hung
            // up; a timeout would throw and fail the test.
            try (Socket probed = probe.accept()) {
                probed.setSoTimeout(3000);
                assertEquals(-1, probed.getInputStream().read());
            }
        }
    }

    @Test // debug: nothing attached is quiet; a tracer on the process (FR.dc) makes the poller send "debug"
    public void debugReportsTracer() throws Exception {
        // Before any tracer is attached, the detector must report no debugger.
        assertFalse(DebugDetector.getInstance().isDebuggerAttached());
        int before = count("debug");
        // strace attaches to this JVM's own pid and writes its trace to /dev/null, so the process
        // is traced while the checker runs.
        Process tracer = new ProcessBuilder("strace", "-p", String.valueOf(ProcessHandle.current().pid()), "-o", "/dev/null")
                .redirectErrorStream(true).start();
        try {
            new DebugChecker().run();
            assertTrue(data("debug", before).has("type"));
        } finally {
            // destroy followed by waitFor ends the tracer before the next test runs.
            tracer.destroy();
            tracer.waitFor();
        }
    }

    @Test // udid_sync: run writes the udid file from the cached udid
    public void udidSyncWritesUdidFile() {
        // Deleting the udid file makes getUdid return null, so a non-null value afterwards comes
        // from the run.
        new File(CoreBridge.getPluginHomeDir(), "udid").delete();
        assertNull(CoreBridge.getUdid());
        new UdidSyncChecker().run();
        assertNotNull(CoreBridge.getUdid());
        assertEquals(CoreBridge.loadUdidFromCache(), CoreBridge.getUdid());
    }

    /**
     * Runs the checker and returns the com.test. entries of the next apkinfo message as sorted
     * package:type strings. This keeps other installed packages and the list order out of the
     * assertions.
     */
    private static List<String> runApkInfo(ApkInfoChecker checker) throws Exception {
        int before = count("apkinfo");
        checker.run();
        // The app list sits under data inside the message's own data.
        JSONArray apps = data("apkinfo", before).getJSONArray("data");
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("pkg_name").startsWith("com.test.")) {
                listed.add(app.getString("pkg_name") + ":" + app.getString("type"));
            }
        }
        Collections.sort(listed);
        return listed;
    }

    /**
     * A package counts as reported when its K_APP_LIST entry has info_has_send equal to 1. A
     * missing cache or a missing entry counts as not sent.
     */
    private static boolean markedSent(String pkg) {
        JSONObject list = CacheStore.getJson("K_APP_LIST");
        JSONObject entry = list == null ? null : list.optJSONObject(pkg);
        return entry != null && entry.optInt("info_has_send") == 1;
    }

    @Test // apk_info: install, info_has_send after the reply, nothing new, update, uninstall (kept over a second scan)
    public void apkInfoReportsInstallUpdateUninstall() throws Exception {
        ApkInfoChecker checker = new ApkInfoChecker();
        install("com.test.alpha", "1.0");
        install("com.test.beta", "1.0");
        // Both new packages are listed as install. waitUntil then waits for the server's reply to
        // mark them as sent.
        assertEquals(Arrays.asList("com.test.alpha:install", "com.test.beta:install"), runApkInfo(checker));
        waitUntil(() -> markedSent("com.test.alpha") && markedSent("com.test.beta"));
        // With both marked and nothing changed, the next message lists no test package.
        assertEquals(Collections.emptyList(), runApkInfo(checker));
        // Reinstalling beta at version 2.0 is reported with the type install, not a separate
        // update type.
        install("com.test.beta", "2.0");
        assertEquals(Arrays.asList("com.test.beta:install"), runApkInfo(checker));
        waitUntil(() -> markedSent("com.test.beta"));
        // After alpha is removed, a scan is run by hand before the checker, and the uninstall
        // still appears, so the removed entry survives that second scan.
        shadowOf(Agent.getContext().getPackageManager()).removePackage("com.test.alpha");
        ApkInfoScanner.getInstance().scanInstalledApps(Agent.getContext());
        assertEquals(Arrays.asList("com.test.alpha:uninstall"), runApkInfo(checker));
    }

    @Test // device_reuse: a changed imei gives mocDev; a non-owner user id gives double_open
    public void deviceReuseReportsChangedImeiAndDoubleOpen() throws Exception {
        // userId is a private static field, reached by reflection. Its value is saved here and put
        // back in finally.
        Field userId = CommonUtils.class.getDeclaredField("userId");
        userId.setAccessible(true);
        Object savedUserId = userId.get(null);
        // The cached device info is given a different imei, so imei is the one key the checker
        // finds changed.
        JSONObject last = CommonUtils.getDevInfo();
        last.put("imei", new JSONArray().put("860000000000001"));
        CacheStore.putJson("K_MSG_DEV", last);
        int before = count("devices_reuse");
        try {
            // The value is a uid. Divided by the per-user range of 100000, 10123 gives user 0, the
            // owner, so this run is expected to send only the changed-imei message.
            userId.set(null, 10123);
            DeviceReuseChecker checker = new DeviceReuseChecker();
            checker.run();
            JSONArray changed = data("devices_reuse", before).getJSONArray("changed");
            assertEquals(1, changed.length());
            assertEquals("imei", changed.getJSONObject(0).getString("key"));
            assertTrue(changed.getJSONObject(0).getString("old").contains("860000000000001"));
            // 1010123 / 100000 gives user 10, a non-owner user. The second run therefore sends two
            // messages, and data waits for the third one since before.
            userId.set(null, 1010123);
            checker.run();
            data("devices_reuse", before + 2);
            JSONObject doubleOpen = null;
            // The order of the two new messages is not fixed, so the one whose data has a uid is
            // picked.
            for (JSONObject m : Harness.server.messages("devices_reuse").subList(before + 1, before + 3)) {
                doubleOpen = m.getJSONObject("data").has("uid") ? m.getJSONObject("data") : doubleOpen;
            }
            assertEquals(10, doubleOpen.getInt("user_id"));
            assertEquals(1010123, doubleOpen.getInt("uid"));
        } finally {
            userId.set(null, savedUserId);
        }
    }

    @Test // host: Wi-Fi data gives one "host_fraud" message; an unchanged report is not sent again
    public void hostReportsOnlyChanges() throws Exception {
        NetworkInfo old = activeNetwork();
        // Host data is sent on Wi-Fi, so a connected Wi-Fi network is made active, and the
        // previous one is restored afterwards.
        connectivity().setActiveNetworkInfo(wifi());
        try {
            int before = count("host_fraud");
            HostFraudChecker checker = new HostFraudChecker();
            checker.run();
            JSONObject sent = data("host_fraud", before);
            assertTrue(sent.getJSONObject("wlan").has("ssid"));
            assertTrue(sent.has("traceroute"));
            // A second run on the same checker with unchanged data must add no message.
            checker.run();
            assertNoMore("host_fraud", before + 1);
        } finally {
            connectivity().setActiveNetworkInfo(old);
        }
    }

    @Test // position: the last known GPS location as a "position" message
    public void positionReportsLastKnownLocation() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Agent.getContext().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        int before = count("position");
        new PositionChecker().run();
        JSONObject sent = data("position", before);
        // Doubles are compared with a tolerance of 1e-9.
        assertEquals(31.2304, sent.getDouble("latitude"), 1e-9);
        assertEquals(121.4737, sent.getDouble("longitude"), 1e-9);
    }

    @Test // user_data: a repeated object is sent once; names go as one "user_data" array
    public void userDataSkipsRepeatAndSendsNames() throws Exception {
        // nanoTime makes the order value unique, so earlier runs cannot have sent an equal object.
        JSONObject item = new JSONObject().put("order", "o-" + System.nanoTime());
        // Two equal but separate objects are listed under login, and only one may reach the
        // server.
        a.n0().put("login", new ArrayList<JSONObject>(Arrays.asList(item, new JSONObject(item.toString()))));
        int before = count("userdata");
        UserDataChecker checker = new UserDataChecker();
        checker.run();
        assertEquals(item.toString(), data("userdata", before).toString());
        assertNoMore("userdata", before + 1);
        // A list of names under names is sent on the next run as the first element of the
        // user_data array.
        a.m().put("names", new ArrayList<String>(Arrays.asList("alice")));
        checker.run();
        JSONArray userData = data("userdata", before + 1).getJSONArray("user_data");
        assertEquals("alice", userData.getJSONObject(0).getJSONArray("names").getString(0));
    }

    @Test // risk_app: only the configured packages that are installed are listed
    public void riskAppListsInstalledOnly() throws Exception {
        JSONObject root = ConfigLoader.rootConfig;
        // Only com.test.risky is installed; not.installed is configured but absent, so it must not
        // be listed.
        install("com.test.risky", "3.1");
        ConfigLoader.rootConfig = new JSONObject().put("checker", new JSONObject().put("risk_app",
                new JSONObject().put("list", new JSONArray().put("com.test.risky").put("not.installed"))));
        try {
            int before = count("risk_app");
            new RiskAppChecker().run();
            JSONArray apps = data("risk_app", before).getJSONArray("apps");
            assertEquals(1, apps.length());
            assertEquals("com.test.risky", apps.getJSONObject(0).getString("pkg_name"));
            assertEquals("3.1", apps.getJSONObject(0).getString("ver_name"));
        } finally {
            ConfigLoader.rootConfig = root;
        }
    }

    @Test // gyroscope: a reading reaches the server after the fixed 30 s timer
    public void gyroscopeReportsReadingAfterTimer() throws Exception {
        int before = count("gyroscope");
        // The reading is fed to the listener directly. Sleeping 29 s checks that nothing is sent
        // before the 30 s timer, and data then waits up to ten more seconds.
        new GyroscopeChecker().run();
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        GyroscopeSensorListener.getInstance().onSensorChanged(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0.5f, -1.25f, 2f}).build());
        Thread.sleep(29000);
        assertEquals(before, count("gyroscope"));
        // Each float is sent as its string form, so 2f appears as "2.0".
        assertEquals("[[\"0.5\",\"-1.25\",\"2.0\"]]", data("gyroscope", before).getJSONArray("gyroscope").toString());
    }
}
