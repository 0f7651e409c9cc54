/*
 * Declares static native methods whose bodies come from a native library loaded elsewhere; calling
 * one before that library is loaded throws UnsatisfiedLinkError. Two plain Java helpers sit beside
 * them: s stores a byte array as a CheckResult's response result, and a passes a context and
 * library path to Agent.init.
 */
package com.misarel.everisk.util;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckResult;

// Bridge to the native library; class and method names are bound through JNI.
public class FR {

    public static native int sr(int handle, byte[] buffer, int length);

    public static native int sw(int handle, byte[] buffer, int length);

    public static native boolean se(String path);

    public static native int sc(int value);

    public static native String uj(String key);

    public static native int so(String path, int flags, int mode);

    public static native int ug();

    public static native int at();

    public static native boolean dc();

    public static native String io();

    public static native long ia(String value, String pkg);

    public static native long in(String first, String second);

    public static native long ix(String first, String second);

    public static native long iy(String first, String second);

    public static native boolean iz(boolean w, int v, String jsonData, String jsonUrl, String pkg);

    /**
     * The cast requires a CheckResult; any other object throws ClassCastException to the caller.
     */
    public static void s(Object any, byte[] byteArray) {
        ((CheckResult) any).setResponseResult(byteArray);
    }

    public static void a(Context context, String soPath) {
        Agent.init(context, soPath);
    }
}
