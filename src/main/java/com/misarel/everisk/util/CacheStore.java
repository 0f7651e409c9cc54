/*
 * Keeps strings in the private SharedPreferences file everisk_cache, passing each value through
 * CoreBridge.encrypt on write and CoreBridge.decrypt on read; longs and JSON objects are stored as
 * their text. The file is opened in the static initializer from Agent.getContext(), so that
 * context must exist before this class is first used. A stored value that no longer parses is
 * removed, so the next read gets the default.
 */
package com.misarel.everisk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.everisk.Agent;

import org.json.JSONObject;

public class CacheStore {
    private static SharedPreferences prefs = null;

    static {
        prefs = Agent.getContext().getSharedPreferences("everisk_cache", Context.MODE_PRIVATE);
    }

    public static boolean putLong(String key, long value) {
        return putString(key, String.valueOf(value));
    }

    /**
     * Example: a stored "42" gives 42; a stored "4x" fails to parse, the key is removed and
     * defaultValue is returned.
     */
    public static long getLong(String key, long defaultValue) {
        String value = getString(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (Exception e) {
                remove(key);
            }
        }
        return defaultValue;
    }

    public static boolean putJson(String key, JSONObject value) {
        return putString(key, value.toString());
    }

    /**
     * Returns null both for an absent key and for text that is not a JSON object; in the second
     * case the key is also removed.
     */
    public static JSONObject getJson(String key) {
        String value = getString(key);
        JSONObject jsonObject = null;
        if (value != null) {
            try {
                jsonObject = new JSONObject(value);
            } catch (Exception e) {
                remove(key);
            }
        }
        return jsonObject;
    }

    // Stored values are encrypted; a value that cannot be decrypted is returned as stored.
    public static String getString(String key) {
        String value = null;
        try {
            synchronized (CacheStore.class) {
                if (prefs != null) {
                    String result = prefs.getString(key, "");
                    // An absent key and an empty stored string both give null, since the empty
                    // default stands for absent.
                    if (result.length() != 0) {
                        String decrypt = CoreBridge.decrypt(result);
                        value = decrypt != null ? decrypt : result;
                    }
                }
            }
        } catch (Exception e) {
            remove(key);
        }
        return value;
    }

    public static boolean putString(String key, String value) {
        try {
            String encrypt;
            synchronized (CacheStore.class) {
                if (prefs == null) {
                    return false;
                }
                encrypt = CoreBridge.encrypt(value);
                // When encryption yields nothing, the plain value is stored, and getString later
                // hands it back unchanged because its decryption yields null.
                if (encrypt == null) {
                    encrypt = value;
                }
            }
            // apply writes in the background after the lock is released, so true means the write
            // was queued, not that it has reached disk.
            prefs.edit().putString(key, encrypt).apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void remove(String key) {
        if (Agent.getContext() != null) {
            prefs.edit().remove(key).apply();
        }
    }
}
