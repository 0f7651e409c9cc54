package com.misarel.everisk.checkers.emulator;

import android.content.Context;
import android.os.Build;

import com.misarel.everisk.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks for the marks of an emulator in the Build fields and the system properties, and names
 * the first one found: qemu, goldfish, ranchu, vbox86 or generic.
 */
public final class EmulatorProbe {
    /**
     * The probe reads only Build fields and system properties; the context is not needed.
     */
    public EmulatorProbe(Context context) {
    }

    /**
     * Returns {"type": what matched} for the first match, or null on a real device.
     */
    public JSONObject detect() throws JSONException {
        String type = findType();
        if (type == null) {
            return null;
        }
        new StringBuilder("EmulatorProbe matched: ").append(type);
        JSONObject result = new JSONObject();
        result.put("type", type);
        return result;
    }

    private static String findType() {
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        String fingerprint = String.valueOf(Build.FINGERPRINT);

        if ("1".equals(CommonUtils.getSystemProp("ro.kernel.qemu"))) {
            return "qemu";
        }
        if (hardware.contains("goldfish")) {
            return "goldfish";
        }
        if (hardware.contains("ranchu")) {
            return "ranchu";
        }
        if (hardware.contains("vbox86") || product.contains("vbox86")) {
            return "vbox86";
        }
        if (fingerprint.startsWith("generic") || product.equals("sdk") || product.startsWith("sdk_")
                || product.startsWith("google_sdk")) {
            return "generic";
        }
        return null;
    }
}
