package com.misarel.everisk.checkers.devicereuse.analysis;

import android.content.Context;

import com.misarel.everisk.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the device identity of the current device info with the first snapshot ("mocDev"),
 * and tells whether the app runs under a user other than the device owner ("double_open").
 */
public final class DeviceReuseAnalyzer {
    private static final DeviceReuseAnalyzer instance = new DeviceReuseAnalyzer();

    /**
     * The device info keys that make up the device identity.
     */
    private static final String[] IDENTITY_KEYS = new String[]{"imei", "imsi", "android_id", "serial", "mac",
            "bht_mac", "model", "brand", "manufacturer"};

    private DeviceReuseAnalyzer() {
    }

    public static DeviceReuseAnalyzer getInstance() {
        return instance;
    }

    /**
     * Returns an object holding "mocDev" ({"changed":[{"key","old","new"},...]}) when an identity
     * key of current differs from last, and "double_open" ({"user_id","uid"}) when the app's user
     * id is not the owner's (uid / 100000 != 0). Empty when neither.
     */
    public JSONObject analyze(Context context, JSONObject last, JSONObject current) throws JSONException {
        JSONObject result = new JSONObject();
        if (last != null && current != null) {
            JSONArray changed = new JSONArray();
            for (String key : IDENTITY_KEYS) {
                String oldValue = String.valueOf(last.opt(key));
                String newValue = String.valueOf(current.opt(key));
                if (!oldValue.equals(newValue)) {
                    JSONObject item = new JSONObject();
                    item.put("key", key);
                    item.put("old", oldValue);
                    item.put("new", newValue);
                    changed.put(item);
                }
            }
            if (changed.length() > 0) {
                new StringBuilder("DeviceReuseAnalyzer changed keys: ").append(changed.toString());
                JSONObject mocDev = new JSONObject();
                mocDev.put("changed", changed);
                result.put("mocDev", mocDev);
            }
        }

        Integer uid = CommonUtils.getUserId();
        if (uid != null && uid / 100000 != 0) {
            new StringBuilder("DeviceReuseAnalyzer uid: ").append(uid);
            JSONObject doubleOpen = new JSONObject();
            doubleOpen.put("user_id", uid / 100000);
            doubleOpen.put("uid", uid);
            result.put("double_open", doubleOpen);
        }
        return result;
    }
}
