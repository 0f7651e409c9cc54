// Stand-in for the core's com.misarel.everisk.core.loaderUtils.a: only the static methods that
// util/CoreBridge calls by reflection. Settings are system properties: everisk.urls, everisk.offline,
// everisk.debug_flags. Its key never holds a licence. Test source only, never shipped.
package com.misarel.everisk.core.loaderUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.misarel.everisk.Agent;
import com.misarel.everisk.util.FR;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class a {

    private static final String UNIQUE_ID = UUID.randomUUID().toString();

    /** Listeners the app registers: type -> objects with onResult(Object, JSONObject). */
    private static final Map<String, Set<Object>> LISTENERS = new ConcurrentHashMap<String, Set<Object>>();
    private static final Map<String, List<String>> USER_DATA = new ConcurrentHashMap<String, List<String>>();
    private static final Map<String, List<JSONObject>> USER_OBJ_DATA = new ConcurrentHashMap<String, List<JSONObject>>();
    private static final Map<String, List<JSONObject>> USER_JSON_DATA = new ConcurrentHashMap<String, List<JSONObject>>();

    private a() {
    }

    /** Agent id. */
    public static String a() {
        return "stub-agent";
    }

    /** Version. */
    public static String b() {
        return "1.0";
    }

    /** Business URLs from everisk.urls, comma-separated; empty when unset. */
    public static List<String> c() {
        return split(System.getProperty("everisk.urls"));
    }

    /** The key: {"online":false} when everisk.offline is true, else none. Never a licence. */
    public static String d() {
        return Boolean.getBoolean("everisk.offline") ? "{\"online\":false}" : null;
    }

    /** The udid that h wrote, null when there is none. */
    public static String e() {
        try {
            File file = udidFile();
            if (!file.isFile()) {
                return null;
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Udid type. */
    public static String f() {
        return "uuid";
    }

    /** Unique id, made once per process. */
    public static String g() {
        return UNIQUE_ID;
    }

    /** Writes the udid file. */
    public static void h(String udid) {
        try {
            Files.write(udidFile().toPath(), udid.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
        }
    }

    /** The cached udid. */
    public static String i() {
        return g();
    }

    /** Posts the body; the reply goes to FR.s(task, reply). True only on HTTP 200. */
    public static Boolean j(String url, byte[] body, Object task) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return Boolean.FALSE;
            }
            byte[] reply;
            try (InputStream in = conn.getInputStream()) {
                reply = in.readAllBytes();
            }
            FR.s(task, reply);
            return Boolean.TRUE;
        } catch (Exception ex) {
            return Boolean.FALSE;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static Map<String, Set<Object>> l() {
        return LISTENERS;
    }

    public static Map<String, List<String>> m() {
        return USER_DATA;
    }

    public static Map<String, List<JSONObject>> n() {
        return USER_OBJ_DATA;
    }

    public static Map<String, List<JSONObject>> n0() {
        return USER_JSON_DATA;
    }

    /** No custom protocol. */
    public static Boolean o() {
        return Boolean.FALSE;
    }

    /** True when the flag is listed in everisk.debug_flags; "riskl" is never granted. */
    public static Boolean o0(String flag) {
        if (flag == null || "riskl".equals(flag)) {
            return Boolean.FALSE;
        }
        for (String listed : split(System.getProperty("everisk.debug_flags"))) {
            if (listed.equals(flag)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /** Cipher: the text unchanged. */
    public static String p(String text) {
        return text;
    }

    public static String q(String text) {
        return text;
    }

    /** The plug-in's home: files/everisk, created if missing. */
    public static String v() {
        File dir = new File(Agent.getContext().getFilesDir(), "everisk");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Network type name of the active network. */
    public static String x(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NETWORK_NO";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "NETWORK_WIFI";
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return y(info.getSubtype());
        }
        return "NETWORK_UNKNOWN";
    }

    /** Mobile network generation of a TelephonyManager.NETWORK_TYPE_* value. */
    public static String y(int netType) {
        switch (netType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "NETWORK_2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "NETWORK_3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "NETWORK_4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "NETWORK_5G";
            default:
                return "NETWORK_UNKNOWN";
        }
    }

    private static File udidFile() {
        return new File(v(), "udid");
    }

    private static List<String> split(String setting) {
        List<String> items = new ArrayList<String>();
        if (setting == null) {
            return items;
        }
        for (String item : setting.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
