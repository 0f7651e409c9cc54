/*
 * Gives the rest of the agent one static entry point for configuration, device ids, HTTP posting,
 * crypto, network names, user data maps and the plugin directory, all reached by name through
 * Reflector so no compile-time link to those classes is needed. Most methods try a named core
 * class and member first and fall back to a member of com.misarel.everisk.core.loaderUtils.a;
 * evaluate and hasLoaderStub use only that class. Methods are independent except encrypt and
 * decrypt, which share one cached object. Callers see failure only as a default: null for objects,
 * false for booleans, nothing for void methods.
 */
package com.misarel.everisk.util;

import android.content.Context;

import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.util.reflect.Reflector;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Reads values from the core classes when they are present, otherwise from the loader stub.
public final class CoreBridge {

    /**
     * Shared by encrypt and decrypt: set from BaseEncrypt.myInstance by the first call of either
     * that finds the core method, then reused; while it is still null, each such call asks for it
     * again.
     */
    private static Object instance = null;

    /**
     * Every accessor follows one pattern. It uses the named core class member when both the class
     * and the member exist, and otherwise calls the listed method on
     * com.misarel.everisk.core.loaderUtils.a. Any reflection failure is swallowed and yields null.
     */
    public static String getAgentId() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.agent.Conf")
                    && Reflector.on("com.misarel.everisk.core.agent.Conf").hasMethod("getAgentId")) {
                // The String cast sits inside the try, so a value of another type becomes a
                // ClassCastException here and the method returns null.
                result = (String) Reflector.on("com.misarel.everisk.core.agent.Conf").call("getAgentId").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("a").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Same shape as getAgentId: core method getVersion, otherwise stub method b.
     */
    public static String getVersion() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.agent.Conf")
                    && Reflector.on("com.misarel.everisk.core.agent.Conf").hasMethod("getVersion")) {
                result = (String) Reflector.on("com.misarel.everisk.core.agent.Conf").call("getVersion").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("b").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The core side reads the static field businessURL instead of calling a method. The raw List
     * cast checks no element types, so a non-String element fails only later, where it is read as
     * a String.
     */
    public static List<String> getBusinessUrls() {
        List<String> urls = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.agent.Conf")
                    && Reflector.on("com.misarel.everisk.core.agent.Conf").hasField("businessURL")) {
                urls = (List) Reflector.on("com.misarel.everisk.core.agent.Conf").field("businessURL").get();
            } else {
                urls = (List) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("c").get();
            }
        } catch (Exception e) {
        }
        return urls;
    }

    /**
     * Core method getG_key, otherwise stub method d; null when neither call succeeds.
     */
    public static String getGKey() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.agent.Conf")
                    && Reflector.on("com.misarel.everisk.core.agent.Conf").hasMethod("getG_key")) {
                result = (String) Reflector.on("com.misarel.everisk.core.agent.Conf").call("getG_key").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("d").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the static field udid of the Udid class directly rather than through a method, so it
     * returns whatever value that field holds at the time of the call.
     */
    public static String getUdid() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.Udid")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").hasField("udid")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").field("udid").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("e").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unlike getUdid, this calls the method getUniqueID on Udid; the fallback is stub method g.
     */
    public static String getUniqueId() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.Udid")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").hasMethod("getUniqueID")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").call("getUniqueID").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("g").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the static field s_udidType of Udid; the fallback is stub method f.
     */
    public static String getUdidType() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.Udid")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").hasField("s_udidType")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").field("s_udidType").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("f").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns nothing, so a failure in either branch cannot be seen by the caller; the id is
     * passed as the single element of the argument array.
     */
    public static void createUdidFile(String udid) {
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.Udid")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").hasMethod("createUdidFile")) {
                Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").call("createUdidFile", new Object[]{udid});
            } else {
                Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("h", new Object[]{udid});
            }
        } catch (Exception e) {
        }
    }

    /**
     * Core method loadUdidFromCache, otherwise stub method i; null when both are unavailable.
     */
    public static String loadUdidFromCache() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.Udid")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").hasMethod("loadUdidFromCache")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.Udid").call("loadUdidFromCache").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("i").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The body is parsed before the reflective call, so malformed JSON throws JSONException and
     * onResult is never invoked. The receiver can be any object with an onResult method that takes
     * the result object and a JSONObject.
     */
    public static void sendResult(Object receiver, Object resultBytes, String jsonBody) {
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            Reflector.on(receiver).call("onResult", new Object[]{resultBytes, jsonObject});
        } catch (Exception e) {
        }
    }

    /**
     * The core branch first obtains an HttpComm object through its static getInstance and then
     * calls post on that object. The stub branch calls j with the same url, body and task.
     */
    public static boolean post(String url, byte[] postBody, Task task) {
        boolean res = false;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.HttpComm")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.HttpComm").hasMethod("post")) {
                // A null Boolean from either call throws NullPointerException at booleanValue,
                // which is swallowed. False therefore means either a failed post or a failed
                // lookup.
                res = ((Boolean) Reflector.on(Reflector.on("com.misarel.everisk.core.loaderUtils.HttpComm")
                        .call("getInstance").get())
                        .call("post", new Object[]{url, postBody, task}).get()).booleanValue();
            } else {
                res = ((Boolean) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("j", new Object[]{url, postBody, task}).get()).booleanValue();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returned as a plain Object, so the caller must cast it. The three user data accessors differ
     * only in the RiskStubAPI field and the stub member (m, n, n0).
     */
    public static Object getUserExtraDataMaps() {
        Object maps = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.RiskStubAPI")
                    && Reflector.on("com.misarel.everisk.core.RiskStubAPI").hasField("userExtraDataMaps")) {
                maps = Reflector.on("com.misarel.everisk.core.RiskStubAPI").field("userExtraDataMaps").get();
            } else {
                maps = Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("m").get();
            }
        } catch (Exception e) {
        }
        return maps;
    }

    public static Object getUserExtraObjDataMaps() {
        Object maps = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.RiskStubAPI")
                    && Reflector.on("com.misarel.everisk.core.RiskStubAPI").hasField("userExtraObjDataMaps")) {
                maps = Reflector.on("com.misarel.everisk.core.RiskStubAPI").field("userExtraObjDataMaps").get();
            } else {
                maps = Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("n").get();
            }
        } catch (Exception e) {
        }
        return maps;
    }

    public static Object getUserExtraJsonObjDataMaps() {
        Object maps = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.RiskStubAPI")
                    && Reflector.on("com.misarel.everisk.core.RiskStubAPI").hasField("userExtraJsonObjDataMaps")) {
                maps = Reflector.on("com.misarel.everisk.core.RiskStubAPI").field("userExtraJsonObjDataMaps").get();
            } else {
                maps = Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("n0").get();
            }
        } catch (Exception e) {
        }
        return maps;
    }

    /**
     * The raw Map cast checks neither key nor value types; a value of another type yields null
     * through the swallowed ClassCastException.
     */
    public static Map<?, ?> getRegisterListeners() {
        Map listeners = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.RiskStubAPI")
                    && Reflector.on("com.misarel.everisk.core.RiskStubAPI").hasField("registerListener")) {
                listeners = (Map) Reflector.on("com.misarel.everisk.core.RiskStubAPI").field("registerListener").get();
            } else {
                listeners = (Map) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("l").get();
            }
        } catch (Exception e) {
        }
        return listeners;
    }

    /**
     * False both when the gateway reports it is not used and when neither lookup works, so callers
     * cannot tell the two apart.
     */
    public static boolean isCustomProtocolUsed() {
        boolean res = false;
        try {
            if (Reflector.exists("com.misarel.everisk.core.gateway.CustomProtocolGateWay")
                    && Reflector.on("com.misarel.everisk.core.gateway.CustomProtocolGateWay").hasMethod("isUsed")) {
                res = ((Boolean) Reflector.on("com.misarel.everisk.core.gateway.CustomProtocolGateWay").call("isUsed").get()).booleanValue();
            } else {
                res = ((Boolean) Reflector.on("com.misarel.everisk.core.loaderUtils.a").call("o").get()).booleanValue();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * The existence of the encrypt method is checked on the class, but the call goes to the object
     * from myInstance. The fallback is stub method p. CacheStore reads a null here as "store the
     * plain text".
     */
    public static String encrypt(String plainText) {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.crypt.BaseEncrypt")
                    && Reflector.on("com.misarel.everisk.core.crypt.BaseEncrypt").hasMethod("encrypt")) {
                if (instance == null) {
                    instance = Reflector.on("com.misarel.everisk.core.crypt.BaseEncrypt").call("myInstance").get();
                }
                result = (String) Reflector.on(instance).call("encrypt", new Object[]{plainText}).get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("p", new Object[]{plainText}).get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Mirrors encrypt with the fallback q. CacheStore reads a null here as "the stored text is
     * already plain" and returns it unchanged.
     */
    public static String decrypt(String cipherText) {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.crypt.BaseEncrypt")
                    && Reflector.on("com.misarel.everisk.core.crypt.BaseEncrypt").hasMethod("decrypt")) {
                if (instance == null) {
                    instance = Reflector.on("com.misarel.everisk.core.crypt.BaseEncrypt").call("myInstance").get();
                }
                result = (String) Reflector.on(instance).call("decrypt", new Object[]{cipherText}).get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("q", new Object[]{cipherText}).get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Only the existence of the class is tested, with no member check. Class.forName loads it
     * through CoreBridge's own class loader and runs its static initializer if that has not run
     * yet; the fallback is stub method u.
     */
    public static Class getLoaderClass() {
        Class result = null;
        try {
            if (Reflector.exists(LoaderNames.ENTRY_CLASS)) {
                result = Class.forName(LoaderNames.ENTRY_CLASS);
            } else {
                result = (Class) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("u").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the static field PLUGIN_HOME_DIR of Plugin; the fallback is stub method v.
     */
    public static String getPluginHomeDir() {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loader.Plugin")
                    && Reflector.on("com.misarel.everisk.core.loader.Plugin").hasField("PLUGIN_HOME_DIR")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loader.Plugin").field("PLUGIN_HOME_DIR").get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("v").get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The context is passed through unchanged to RxNetUtils.getNetWorkTypeName, or to stub method
     * x.
     */
    public static String getNetworkTypeName(Context context) {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.RxNetUtils")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.RxNetUtils").hasMethod("getNetWorkTypeName")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.RxNetUtils")
                        .call("getNetWorkTypeName", new Object[]{context}).get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("x", new Object[]{context}).get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * netType is boxed with Integer.valueOf so it can travel in the Object array of the reflective
     * call; the fallback is stub method y.
     */
    public static String getMobileNetworkTypeName(int netType) {
        String result = null;
        try {
            if (Reflector.exists("com.misarel.everisk.core.loaderUtils.RxNetUtils")
                    && Reflector.on("com.misarel.everisk.core.loaderUtils.RxNetUtils").hasMethod("getMobileNetworkTypeName")) {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.RxNetUtils")
                        .call("getMobileNetworkTypeName", new Object[]{Integer.valueOf(netType)}).get();
            } else {
                result = (String) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                        .call("y", new Object[]{Integer.valueOf(netType)}).get();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * There is no core branch: the event name always goes to stub method o0. Unboxing the returned
     * Boolean throws on null, and that is swallowed, so false also covers a missing stub.
     */
    public static boolean evaluate(String eventName) {
        boolean result = false;
        try {
            result = (Boolean) Reflector.on("com.misarel.everisk.core.loaderUtils.a")
                    .call("o0", new Object[]{eventName}).get();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * True only when the stub class exists and has o0, the member evaluate calls. Callers can
     * check this first instead of reading a false from evaluate as an answer.
     */
    public static boolean hasLoaderStub() {
        boolean result = false;
        try {
            result = Reflector.exists("com.misarel.everisk.core.loaderUtils.a");
            if (result) {
                result = Reflector.on("com.misarel.everisk.core.loaderUtils.a").hasMethod("o0");
            }
        } catch (Exception e) {
        }
        return result;
    }
}
