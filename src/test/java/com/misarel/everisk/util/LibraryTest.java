/*
 * Robolectric tests for the util helpers: hashing, counting files, chunked logging, getprop
 * parsing and running commands, choosing a location, finding dex paths, choosing the device IP and
 * start ids. Each test drives a helper through static state that it sets or shadows first
 * (CommonUtils.systemProps, CommonUtils.startId, CacheStore, ConfigLoader.rootConfig, and the
 * Robolectric shadows of the location, connectivity and Wi-Fi services). Each test then asserts on
 * the helper's return value or on what it logs or stores. Tests that change shared static state
 * reset it first or restore it afterwards, because the runner gives no fixed order between tests.
 */
package com.misarel.everisk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.misarel.everisk.Agent;
import com.misarel.everisk.Harness;
import com.misarel.everisk.checkers.config.ConfigLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Runs before every test, so each one starts after Harness.start with an empty JSON config.
     */
    @Before
    public void setUp() throws Exception {
        Harness.start(new JSONObject());
    }

    /**
     * Writes a one-entry temporary .jar. The stream is closed in try-with-resources before the
     * path is returned, so the archive's central directory is already written when a reader opens
     * it.
     */
    private static File zip(String name, String entry, byte[] data) throws Exception {
        File file = File.createTempFile(name, ".jar");
        file.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
            out.closeEntry();
        }
        return file;
    }

    // HashUtil: MD5 vectors in both cases (every UTF-8 byte), and the manifest digest of an archive
    // (app fingerprint), leading zeros kept.
    @Test
    public void hashes() throws Exception {
        assertEquals("58AE0E4A9279CB497825C6CE5DA23306", HashUtil.md5UpperHex("设备复用"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtil.md5LowerHex("abc".getBytes(StandardCharsets.US_ASCII)));
        // Empty input still gives the full 32-digit digest, not an empty string.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.md5LowerHex(new byte[0]));
        byte[] manifest = "Manifest-Version: 1.0\r\nCreated-By: LibraryTest 2\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        File jar = zip("withmf", "META-INF/MANIFEST.MF", manifest);
        // The digest covers the META-INF/MANIFEST.MF entry and comes back as lowercase hex.
        assertEquals("01a3deaefa7115728940b0053ecf5865", HashUtil.manifestMd5(jar.getPath()));
        // An archive that lacks the manifest entry gives "" rather than an exception.
        assertEquals("", HashUtil.manifestMd5(zip("nomf", "a.txt", manifest).getPath()));
        // The nanoTime suffix gives a name that no earlier file should have, so this checks that
        // an absent archive also gives "".
        assertEquals("", HashUtil.manifestMd5(new File(jar.getParentFile(), "missing-" + System.nanoTime() + ".jar").getPath()));
    }

    // RootChecker: paths are checked through the native FR.se; a null list counts 0.
    @Test
    public void countsExistingFilesThroughNative() throws Exception {
        File existing = File.createTempFile("root", ".bin");
        existing.deleteOnExit();
        String missing = existing.getPath() + ".missing";
        // One path exists and one does not, so the count is 1.
        assertEquals(1, RootChecker.countExistingFiles(new String[]{existing.getPath(), missing}));
        assertEquals(0, RootChecker.countExistingFiles(null));
    }

    // LogPrinter: long messages are logged in 1000-character pieces; an empty one logs nothing.
    @Test
    public void logsInChunks() {
        char[] a = new char[1000], b = new char[1000], c = new char[500];
        Arrays.fill(a, 'a');
        Arrays.fill(b, 'b');
        Arrays.fill(c, 'c');
        // Clears earlier log output so that only this test's calls are counted.
        ShadowLog.clear();
        // 2500 characters, so the expected pieces are 1000 'a', 1000 'b' and then 500 'c', in that
        // order.
        LogPrinter.print(new String(a) + new String(b) + new String(c));
        LogPrinter.print("");
        List<String> pieces = new ArrayList<String>();
        // The filter keeps only empty messages and messages made solely of a, b or c, so other
        // output under this tag is ignored. An empty piece from print("") would be kept and would
        // make the list comparison fail, which is how the test checks that nothing was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Controller ")) {
            if (item.msg.isEmpty() || item.msg.matches("[abc]+")) {
                assertEquals(android.util.Log.INFO, item.type);
                pieces.add(item.msg);
            }
        }
        assertEquals(Arrays.asList(new String(a), new String(b), new String(c)), pieces);
    }

    // CommonUtils.loadSystemProps/getSystemProp: getprop line parsing (fake getprop on PATH); a
    // command's output longer than a pipe holds is read whole.
    @Test
    public void parsesGetprop() throws Exception {
        // Removes the keys from the cached map so that the asserted values must come from the
        // reload.
        CommonUtils.systemProps.remove("ro.build.id");
        CommonUtils.systemProps.remove("ro.product.model");
        CommonUtils.systemProps.remove("ro.empty");
        CommonUtils.loadSystemProps();
        assertEquals("ABC123", CommonUtils.getSystemProp("ro.build.id"));
        // The value contains ": " and must still come back whole.
        assertEquals("Pixel: 8", CommonUtils.getSystemProp("ro.product.model"));
        assertEquals("unknown", CommonUtils.getSystemProp("ro.empty"));
        // A key that was never loaded reads as the four-letter string "null", not a null
        // reference.
        assertEquals("null", CommonUtils.getSystemProp("ro.no.such.key"));
        // seq 20000 prints about 109 KB, more than a pipe buffer usually holds. Running it on
        // another thread with a 20-second limit makes a stalled read fail with a TimeoutException
        // instead of hanging the run.
        String lines = Executors.newSingleThreadExecutor().submit(() -> CommonUtils.execCommand("seq 20000"))
                .get(20, TimeUnit.SECONDS);
        // Checking the last lines shows that the output was read to the end and that each line
        // keeps its newline.
        assertTrue(lines.endsWith("\n19999\n20000\n"));
    }

    /**
     * Builds a fix that carries only a provider, a time and an accuracy, which are the fields the
     * selection compares.
     */
    private static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    // CommonUtils.getBestLocation: a single fix as is; GPS vs network by age (2 min) then accuracy.
    @Test
    public void choosesBestLocation() {
        Context context = Agent.getContext();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        long now = System.currentTimeMillis();
        Location net = fix("network", now, 50);
        // With no GPS fix, the network fix must come back as the very same object (assertSame).
        shadowOf(lm).setLastKnownLocation("gps", null);
        shadowOf(lm).setLastKnownLocation("network", net);
        assertSame(net, CommonUtils.getBestLocation(context));
        // GPS is 121 s newer, past the 2-minute window, so it wins even though 500 m is far worse
        // than 50 m.
        Location gps = fix("gps", now + 121000, 500);
        shadowOf(lm).setLastKnownLocation("gps", gps);
        assertSame(gps, CommonUtils.getBestLocation(context));
        // GPS is 121 s older, so the network fix wins despite 5 m against 50 m: age decides before
        // accuracy.
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", now - 121000, 5));
        assertSame(net, CommonUtils.getBestLocation(context));
        // Only 60 s apart, inside the window, so the more accurate 5 m GPS fix wins.
        gps = fix("gps", now - 60000, 5);
        shadowOf(lm).setLastKnownLocation("gps", gps);
        assertSame(gps, CommonUtils.getBestLocation(context));
        // Newer by 60 s but within the window, so accuracy decides: 300 m loses to 50 m.
        shadowOf(lm).setLastKnownLocation("gps", fix("gps", now + 60000, 300));
        assertSame(net, CommonUtils.getBestLocation(context));
    }

    /**
     * NO_WRAP keeps the encoded pattern on one line, because the inject config holds patterns in
     * Base64.
     */
    private static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // CommonUtils.findDexPaths: Base64 match/filter patterns, own package and non-dex paths left out.
    @Test
    public void findsInjectedDexPaths() throws Exception {
        // Saved and restored in finally, so later tests see the original root config even if an
        // assertion fails.
        JSONObject saved = ConfigLoader.rootConfig;
        try {
            // Group 1 of the match pattern is the file name without .dex or .odex, and the filter
            // pattern drops anything under /system/.
            JSONObject inject = new JSONObject()
                    .put("dex_match_pattern", new JSONArray().put(b64("/(\\w+)\\.o?dex$")))
                    .put("dex_filter_pattern", new JSONArray().put(b64("/system/.*")));
            ConfigLoader.rootConfig = new JSONObject().put("checker", new JSONObject().put("inject", inject));
            String pkg = Agent.getContext().getPackageName();
            // Expected trace: hook.dex gives "hook", x.odex gives "x", boot.dex is filtered out,
            // the app's own base.dex is left out, and lib.jar does not match.
            Set<String> paths = new HashSet<String>(Arrays.asList("/data/local/tmp/hook.dex",
                    "/data/local/tmp/x.odex", "/system/framework/boot.dex",
                    "/data/app/" + pkg + "/base.dex", "/data/local/tmp/lib.jar"));
            JSONArray found = CommonUtils.findDexPaths(paths);
            // A HashSet carries no iteration order, so the names are compared as a set.
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < found.length(); i++) {
                names.add(found.getString(i));
            }
            assertEquals(2, found.length());
            assertEquals(new HashSet<String>(Arrays.asList("hook", "x")), names);
        } finally {
            ConfigLoader.rootConfig = saved;
        }
    }

    // CommonUtils.getDeviceIp: a valid Wi-Fi address wins; no Wi-Fi or 0.0.0.0 and no mobile gives "".
    @Test
    public void choosesDeviceIp() throws Exception {
        Context context = Agent.getContext();
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Mobile is connected here, yet the Wi-Fi address must still be the one returned.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(info).setNetworkId(1);
        shadowOf(wm).setConnectionInfo(info);
        // A non-zero address with network id 1 counts as valid Wi-Fi.
        assertEquals("192.168.1.20", CommonUtils.getDeviceIp());
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // With mobile now disconnected, an all-zero Wi-Fi address leaves no source, so the result
        // is "".
        shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
        assertEquals("", CommonUtils.getDeviceIp());
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        // A network id of -1 also counts as no Wi-Fi, even with a real address set.
        shadowOf(info).setNetworkId(-1);
        assertEquals("", CommonUtils.getDeviceIp());
    }

    // CommonUtils.nextStartId: first run stores now; later starts store stored + 1; cached afterwards.
    @Test
    public void nextStartIdIncrementsOncePerProcess() {
        // Removing the stored id and zeroing the cached startId forces the first-run path, where 0
        // means not yet computed.
        CacheStore.remove("EVERISK_START_ID");
        CommonUtils.startId = 0;
        // Seconds, not milliseconds, so the stored id must fall between the readings taken before
        // and after the call.
        long before = System.currentTimeMillis() / 1000;
        long first = CommonUtils.nextStartId();
        assertTrue(first >= before && first <= System.currentTimeMillis() / 1000);
        assertEquals(first, CacheStore.getLong("EVERISK_START_ID", 0));
        // Resetting only the cache makes the next call read the stored 41 and store 41 + 1 = 42.
        CommonUtils.startId = 0;
        CacheStore.putLong("EVERISK_START_ID", 41);
        assertEquals(42, CommonUtils.nextStartId());
        assertEquals(42, CacheStore.getLong("EVERISK_START_ID", 0));
        // startId is now 42 and non-zero, so the call returns the cached value and ignores the
        // stored 7.
        CacheStore.putLong("EVERISK_START_ID", 7);
        assertEquals(42, CommonUtils.nextStartId());
    }
}
