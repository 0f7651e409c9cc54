/*
 * Gathers device details, runs shell commands, sends check results to servers and passes callback
 * messages to registered listeners, all through static helpers and shared static state. getDevInfo
 * builds a JSON snapshot from Build fields, from system properties that loadSystemProps parses out
 * of `getprop` output via execCommand, from telephony identifiers and from the APK
 * signing-certificate digest. sendCheckResult compresses and digests a task's content and posts it
 * to each business URL in turn. Between failed rounds it backs off using a static retry counter,
 * then unwraps the reply and hands it to the task's listener. enqueueMessage groups JSON messages
 * by type inside CallbackDispatcher and starts that thread on its first call; the thread polls
 * every half second and posts each batch to the main looper. isOffline decrypts and caches the
 * license in licenseJson, and hasLicenseFeature only reads that cache, so it returns false until
 * isOffline has filled it.
 */
package com.misarel.everisk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.misarel.everisk.Agent;
import com.misarel.everisk.alert.AlertSender;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.checkers.httpdServer.HttpdServerChecker;
import com.misarel.everisk.dispatch.Message;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.util.reflect.Reflector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CommonUtils {
    /**
     * Read once when the class loads; getDevInfo and getImeiOrImsi branch on it to choose between
     * reflective per-slot lookups and single-value getters.
     */
    public static int sdkInt = Build.VERSION.SDK_INT;
    /**
     * Zero means the id has not been computed in this process yet; nextStartId fills it on its
     * first call and returns the same value from then on.
     */
    public static long startId = 0;
    /**
     * cache system props, for getSystemProp()
     */
    public static Map<String, String> systemProps = new HashMap<String, String>();
    /**
     * cache devinfo json obj, for getDevInfo()
     */
    public static JSONObject devInfoJson = null;
    /**
     * Set and tested only inside the synchronized enqueueMessage, so dispatcher.start() runs at
     * most once; starting a Thread twice throws IllegalThreadStateException.
     */
    private static volatile boolean dispatcherStarted = false;
    private static final CallbackDispatcher dispatcher = new CallbackDispatcher();
    /**
     * sendCheckResult appends here only when HttpdServerChecker.httpDataEnabled is set, and trims
     * the list so it stays near the 1000 entries it is sized for.
     */
    public static final List<Task> pendingResults = Collections.synchronizedList(new ArrayList<Task>(1000));
    /**
     * Incremented once per POST attempt in sendCheckResult, while sendFailCount counts only the
     * attempts that returned false.
     */
    public static int sendCount = 0;
    public static int sendFailCount = 0;
    /**
     * 最大等待时间 15 mins
     */
    private static int waitTimeMax = 60 * 15;
    /**
     * 每次失败后，增加的时间间隔 10 seconds
     */
    private static int waitTimeStep = 10;
    /**
     * 首次失败后，增加的时间间隔 10 seconds
     */
    private static int waitTimeBase = 10;
    /**
     * Static, so consecutive failed rounds in any call to sendCheckResult keep lengthening the
     * wait; only a successful post resets it to zero.
     */
    private static int retryCount = 0;
    /**
     * Filled lazily by isOffline from the decrypted key and never cleared, so a later change to
     * the key is not seen in the same process.
     */
    private static JSONObject licenseJson = null;

    /**
     * Asks the PackageManager about this app's own package and returns its result; with no
     * context, or when the lookup throws, it returns -1, which has the same value as
     * PERMISSION_DENIED.
     */
    private static int checkPermission(String permission) {
        int i = -1;
        try {
            Context context = Agent.getContext();
            if (context != null) {
                i = context.getPackageManager().checkPermission(permission, context.getPackageName());
            }
        } catch (RuntimeException e) {
            new StringBuilder("getPermissSafety RuntimeException ").append(e.toString());
        } catch (Exception e2) {
            new StringBuilder("getPermissSafety Exception ").append(e2.toString());
        }
        return i;
    }

    /**
     * Reads the "wifi.interface" system property through reflection on
     * android.os.SystemProperties.get, finds that NetworkInterface and formats its hardware
     * address as uppercase colon-separated hex. For example, the bytes 0x0A, 0x1B, 0xFF give
     * "0A:1B:FF". Each return passes through resolveMacAddress, with the string "null" standing
     * for a missing interface, an empty address or any exception.
     */
    public static String getWifiMacAddress() {
        String str = "null";
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("get", new Class[]{String.class});
            NetworkInterface byName = NetworkInterface.getByName((String) method.invoke(cls, new Object[]{"wifi.interface"}));
            if (byName == null) {
                return resolveMacAddress(str);
            }
            byte[] hardwareAddress = byName.getHardwareAddress();
            if (hardwareAddress == null || hardwareAddress.length == 0) {
                return resolveMacAddress(str);
            }
            StringBuilder stringBuilder = new StringBuilder();
            // %02X formats a negative Byte as its unsigned value, so 0xFF prints as "FF" and not
            // as a sign-extended int.
            for (byte addressByte : hardwareAddress) {
                stringBuilder.append(String.format("%02X:", addressByte));
            }
            // Removes the trailing colon left by the last "%02X:" append.
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            str = stringBuilder.toString();
            if (str == null || str.length() == 0) {
                str = "null";
            }
            return resolveMacAddress(str);
        } catch (SecurityException e) {
            return resolveMacAddress("null");
        } catch (Exception e2) {
            return resolveMacAddress("null");
        }
    }

    /**
     * When the current network type is not NETWORK_WIFI, a MAC stored in CacheStore under
     * K_REAL_MAC replaces the input if one exists; on Wi-Fi, or with nothing stored, the input is
     * returned unchanged.
     */
    private static String resolveMacAddress(String str) {
        if (!CoreBridge.getNetworkTypeName(Agent.getContext()).equals("NETWORK_WIFI")) {
            String string = CacheStore.getString("K_REAL_MAC");
            if (string != null) {
                str = string;
            }
        }
        return str;
    }

    /**
     * The template starts six keys at false, and each is then overwritten with the live check;
     * WRITE_EXTERNAL_STORAGE is not in the template and is added as a seventh key. The result is
     * null only if a JSON operation throws.
     */
    public static JSONObject getPermissionStatus() {
        JSONObject permissions = null;
        try {
            permissions = new JSONObject(
                    "{\"INTERNET\":false,\"READ_PHONE_STATE\":false,\"ACCESS_NETWORK_STATE\":false,\"ACCESS_COARSE_LOCATION\":false,\"ACCESS_FINE_LOCATION\":false,\"ACCESS_WIFI_STATE\":false}");
            permissions.put("INTERNET", checkPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED);
            permissions.put("READ_PHONE_STATE", checkPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED);
            permissions.put("ACCESS_NETWORK_STATE", checkPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED);
            permissions.put("ACCESS_COARSE_LOCATION", checkPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);
            permissions.put("ACCESS_FINE_LOCATION", checkPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED);
            permissions.put("ACCESS_WIFI_STATE", checkPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED);
            permissions.put("WRITE_EXTERNAL_STORAGE", checkPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED);
        } catch (JSONException e) {
        }
        return permissions;
    }

    /**
     * Return the JSONObject contains basic device information The important
     * fields are imei, imsi, mac and phone_number.
     *
     * @return JSONObject contains basic device information
     */
    public static synchronized JSONObject getDevInfo() {
        // devInfoJson is replaced by a fresh object on every call, so the field holds the latest
        // snapshot and is never served as a cached result. With no context the method returns null
        // but leaves devInfoJson as an empty object. If a later step throws, jsonObject still
        // refers to the partly filled devInfoJson, and that partial object is returned.
        JSONObject jsonObject = devInfoJson;
        try {
            jsonObject = new JSONObject();
            devInfoJson = jsonObject;
            Context context = Agent.getContext();
            if (context == null) {
                jsonObject = null;
            } else {
                String androidId;
                String str;
                // Must run before the getSystemProp calls below; otherwise each *_prop key gets
                // the string "null".
                loadSystemProps();
                JSONArray imei = new JSONArray();
                JSONArray imsi = new JSONArray();
                // From API 21 the per-slot lookup can return up to two values; below that each
                // array holds the single value from the TelephonyManager getter.
                if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                    imei = getImeiOrImsi("imei");
                    imsi = getImeiOrImsi("imsi");
                } else {
                    imei.put(getDeviceId());
                    imsi.put(getSubscriberId());
                }
                // An empty result from the reflective lookup, for example when the method does not
                // exist, falls back to the single-slot getDeviceId value so the key is never an
                // empty array.
                if (imei.length() == 0) {
                    imei.put(getDeviceId());
                }
                devInfoJson.put("imei", imei);
                devInfoJson.put("manufacturer", Build.MANUFACTURER);
                devInfoJson.put("manufacturer_prop", getSystemProp("ro.product.manufacturer"));
                devInfoJson.put("model", Build.MODEL);
                devInfoJson.put("model_prop", getSystemProp("ro.product.model"));
                devInfoJson.put("brand", Build.BRAND);
                try {
                    // A null id is stored as "null" and any exception as "exception", so the key
                    // is always present.
                    androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");// 获取唯一id
                    if (androidId == null) {
                        androidId = "null";
                    }
                    devInfoJson.put("android_id", androidId);
                } catch (Exception e) {
                    devInfoJson.put("android_id", "exception");
                }
                // Same fallback as for imei: an empty per-slot result is replaced by the single
                // getSubscriberId value.
                if (imsi.length() == 0) {
                    imsi.put(getSubscriberId());
                }
                devInfoJson.put("imsi", imsi);
                devInfoJson.put("sim_serial_number", getSimSerials());
                devInfoJson.put("phone_number", getPhoneNumbers());
                devInfoJson.put("sdk_version", Build.VERSION.SDK_INT);
                devInfoJson.put("os_version", Build.VERSION.RELEASE);
                devInfoJson.put("os_name", Build.DISPLAY);
                // Resolution falls back to 0 by 0 when reading the display metrics throws, so both
                // keys are always written.
                try {
                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                    devInfoJson.put("resolution_w", displayMetrics.widthPixels);
                    devInfoJson.put("resolution_h", displayMetrics.heightPixels);
                } catch (Exception e2) {
                    new StringBuilder("get resolution_w or resolution_h Exception ").append(e2.toString());
                    devInfoJson.put("resolution_w", 0);
                    devInfoJson.put("resolution_h", 0);
                }
                str = getWifiMacAddress();
                devInfoJson.put("mac", str);
                devInfoJson.put("run_mode", getRuntimeType());
                str = getBluetoothAddress();
                devInfoJson.put("bht_mac", str);
                devInfoJson.put("serial", Build.SERIAL);
                devInfoJson.put("serial_prop", getSystemProp("ril.serialnumber"));
                devInfoJson.put("board", Build.BOARD);
                devInfoJson.put("board_prop", getSystemProp("ro.product.board"));
                devInfoJson.put("bootloader", Build.BOOTLOADER);
                devInfoJson.put("bootloader_prop", getSystemProp("ro.boot.bootloader"));
                devInfoJson.put("device", Build.DEVICE);
                devInfoJson.put("device_prop", getSystemProp("ro.product.device"));
                devInfoJson.put("display", Build.DISPLAY);
                devInfoJson.put("display_prop", getSystemProp("ro.build.display.id"));
                devInfoJson.put("hardware", Build.HARDWARE);
                devInfoJson.put("host", Build.HOST);
                devInfoJson.put("host_prop", getSystemProp("ro.build.host"));
                devInfoJson.put("build_id", Build.ID);
                devInfoJson.put("build_id_prop", getSystemProp("ro.build.id"));
                devInfoJson.put("dev_changelist", getSystemProp("ro.build.changelist"));
                devInfoJson.put("dev_date_utc", getSystemProp("ro.build.date.utc"));
                devInfoJson.put("dev_date", getSystemProp("ro.build.date"));
                devInfoJson.put("hidden_ver", getSystemProp("ro.build.hidden_ver"));
                devInfoJson.put("fingerprint", Build.FINGERPRINT);
                devInfoJson.put("fingerprint_prop", getSystemProp("ro.build.fingerprint"));
                devInfoJson.put("cpu_abi", Build.CPU_ABI);
                devInfoJson.put("cpu_abi_prop", getSystemProp("ro.product.cpu.abi"));
                devInfoJson.put("cpu_abi2", Build.CPU_ABI2);
                devInfoJson.put("cpu_abi2_prop", getSystemProp("ro.product.cpu.abi2"));
                // An empty string here means the certificate could not be read or parsed.
                devInfoJson.put("origin_cert_md5", getApkCertMd5());
                jsonObject = devInfoJson;
            }
        } catch (Exception exception) {
            new StringBuilder("DevInfo.getDevInfo Exception").append(exception.toString());
        }
        return jsonObject;
    }

    /**
     * Scans the installed APK for the first META-INF entry matching *.RSA and the first matching
     * *.SF, and parses the RSA block as PKCS#7 through reflection. It returns the MD5 of the first
     * certificate as 32 lowercase hex characters, or "" when no RSA entry exists or any step
     * throws.
     */
    private static String getApkCertMd5() {
        String ret = "";
        ZipFile zipFile = null;
        ZipInputStream zipInputStream = null;
        InputStream in = null;
        InputStream sfInput = null;
        try {
            // \w+ allows only word characters before the extension, so a name such as CERT.RSA
            // matches but one containing a hyphen or a dot does not.
            Pattern certPatt = Pattern.compile("^META-INF/\\w+.RSA$");
            Pattern sfPatt = Pattern.compile("^META-INF/\\w+.SF$");
            Context context = Agent.getContext();
            String apkPath = context.getPackageCodePath();
            zipFile = new ZipFile(apkPath);
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(apkPath)));
            boolean hasCert = false;
            boolean hasSfCert = false;
            ZipEntry zipEntry = null;
            // The ZipInputStream is used only to walk entry names; the bytes of each chosen entry
            // are read through the ZipFile opened on the same path.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (certPatt.matcher(zipEntry.getName()).matches() && !hasCert) {
                    hasCert = true;
                    in = zipFile.getInputStream(zipEntry);
                } else if (sfPatt.matcher(zipEntry.getName()).matches() && !hasSfCert) {
                    hasSfCert = true;
                    sfInput = zipFile.getInputStream(zipEntry);
                }
            }
            if (null != in) {
                Certificate cert[];
                try {
                    // The sun.security.pkcs.PKCS7 parser is tried first; if it cannot be loaded or
                    // throws, the harmony JarUtils.verifySignature path is used, and it needs both
                    // the SF stream and the RSA stream.
                    cert = (Certificate[]) Reflector.on("sun.security.pkcs.PKCS7").newInstance(new Object[]{in}).invoke("getCertificates").get();
                } catch (Exception e) {
                    // fall back to the harmony JarUtils when sun.security.pkcs is unavailable
                    cert = (Certificate[]) Reflector.on("org.apache.harmony.security.utils.JarUtils").invokeWithArgs("verifySignature", new Object[]{sfInput, in}).get();
                }
                // An empty certificate array makes cert[0] throw, and the outer catch then leaves
                // ret as "".
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(cert[0].getEncoded());
                // 转成32位小写
                ret = toHexString(digest.digest()).toLowerCase();
            }
        } catch (Exception e2) {
            new StringBuilder("getCertMd5FromApk exception : ").append(e2);
        } finally {
            // Each of the four resources is closed in its own try, so a failure to close one still
            // lets the others close.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != sfInput) {
                try {
                    sfInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != zipFile) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != zipInputStream) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Parses `getprop` lines of the form "[key]: [value]" into systemProps. Each line is split at
     * its first colon only, so colons inside the value survive. A key without brackets is skipped,
     * and a value that does not match, such as "[]" which has no character inside the brackets, is
     * stored as "unknown". Entries are added or overwritten but never removed, so a property that
     * disappears keeps its old value.
     */
    public static void loadSystemProps() {
        try {
            String output = execCommand("getprop");
            if (output != null) {
                String[] lines = output.split("\n");
                // The group needs at least one character that is not ']' before the closing
                // bracket, which is what makes an empty "[]" fail to match.
                Pattern pattern = Pattern.compile("\\[(.*[^\\]])\\]*");
                for (String line : lines) {
                    String[] parts = line.split(":", 2);
                    if (parts.length == 2) {
                        String key = parts[0].trim();
                        String value = parts[1].trim();
                        Matcher matcher = pattern.matcher(key);
                        Matcher valueMatcher = pattern.matcher(value);
                        if (matcher.find()) {
                            systemProps.put(matcher.group(1), valueMatcher.find() ? valueMatcher.group(1) : "unknown");
                        }
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("DevInfo.getPropInfo Exception ").append(e.getMessage());
        }
    }

    /**
     * Return the process id by processName
     *
     * @return process id
     */
    public static String getPidByName(String processName) {
        String pid = "";
        try {
            String output = execCommand("ps");
            if (output == null) {
                output = execCommand("ps -ef");
            }
            if (output == null) {
                return pid;
            }
            String found = pid;
            for (String line : output.split("\n")) {
                if (line.contains(processName)) {
                    found = line.split("\\s+")[0];
                }
            }
            pid = found;
            return pid;
        } catch (Exception e) {
            return pid;
        }
    }

    /**
     * Returns the versionName of the named package, or "" when the package is not installed or the
     * lookup throws; it can also return null if the package declares no versionName.
     */
    public static synchronized String getPackageVersion(String packageName) {
        String str = "";
        try {
            PackageManager packageManager = Agent.getContext().getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    str = packageInfo.versionName;
                }
            }
        } catch (Exception e) {
        }
        return str;
    }

    /**
     * Reads only the cache filled by loadSystemProps and returns the literal string "null" for any
     * key not present, including every key before the first load.
     */
    public static String getSystemProp(String str) {
        return systemProps.containsKey(str) ? systemProps.get(str) : "null";
    }

    /**
     * Takes the text before the first dot of java.vm.version, strips any "v" and parses it as an
     * int. A major version of 2 or more gives "ART", so "2.1.0" gives ART and "1.6.0" gives
     * Dalvik. A version with no dot makes substring throw, and the result is then "Exception".
     */
    private static String getRuntimeType() {
        String str = "Exception";
        try {
            String property = System.getProperty("java.vm.version");
            if (property == null) {
                return "null";
            }
            return Integer.parseInt(property.substring(0, property.indexOf(".")).replace("v", "")) >= 2 ? "ART" : "Dalvik";
        } catch (Exception e) {
            new StringBuilder("DevInfo.getCurrentRuntimeValue Exception ").append(e.toString());
            return str;
        }
    }

    /**
     * Reads the bluetooth_address secure setting, mapping a missing value to "null", a
     * SecurityException to "No Permission" and any other failure to "exception".
     */
    private static String getBluetoothAddress() {
        String string = null;
        Context context;
        try {
            context = Agent.getContext();
            if (context != null)
                string = Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");

            if (string == null)
                string = "null";
        } catch (SecurityException e) {
            string = "No Permission";
        } catch (Exception e2) {
            string = "exception";
        }
        return string;
    }

    /**
     * Returns the TelephonyManager device id, or "null" when there is no context, no manager or no
     * id. It returns "No Permission" on a SecurityException and "exception" on any other error.
     */
    private static String getDeviceId() {
        String deviceId = null;
        Context context;
        try {
            context = Agent.getContext();
            if (context == null) {
                return "null";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
            if (deviceId == null) {
                return "null";
            }
        } catch (SecurityException e) {
            deviceId = "No Permission";
        } catch (Exception e2) {
            deviceId = "exception";
        }
        return deviceId;
    }

    /**
     * Same mapping as getDeviceId, applied to the subscriber id.
     */
    private static String getSubscriberId() {
        String subscriberId = null;
        Context context;
        try {
            context = Agent.getContext();
            if (context == null) {
                return "null";
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                subscriberId = telephonyManager.getSubscriberId();
            }
            if (subscriberId == null) {
                return "null";
            }
            return subscriberId;
        } catch (SecurityException e) {
            subscriberId = "No Permission";
        } catch (Exception e2) {
            subscriberId = "exception";
        }
        return subscriberId;
    }

    /**
     * For "imei" it calls getImei(int) and for "imsi" getSubscriberId(int) on slots 0 and 1 via
     * reflection. Any other string leaves the method name empty, the lookup throws, and the array
     * stays empty. A missing READ_PHONE_STATE grant, or a failed permission check, gives the
     * single entry "No Permission".
     */
    private static synchronized JSONArray getImeiOrImsi(String str) {
        String msg1;
        JSONArray jsonArray = new JSONArray();
        Context context = Agent.getContext();
        if (context != null) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // checkPermission returns -1 both when the permission is denied and when the
                    // lookup itself failed.
                    if (checkPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
                        jsonArray.put("No Permission");
                    } else {
                        String msg2;
                        Method declaredMethod;
                        String methodName = "";
                        msg1 = null;
                        msg2 = null;
                        if (str.equals("imei")) {
                            methodName = "getImei";
                        }
                        if (str.equals("imsi")) {
                            methodName = "getSubscriberId";
                        }
                        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                            Class cls = telephonyManager.getClass();
                            if (cls != null) {
                                // getDeclaredMethod searches only the runtime class of the
                                // manager, not its superclasses; a NoSuchMethodException lands in
                                // the catch and leaves the array empty.
                                declaredMethod = cls.getDeclaredMethod(methodName, new Class[]{Integer.TYPE});
                                Object[] slotArgs = new Object[1];
                                slotArgs[0] = Integer.valueOf(0);
                                msg1 = (String) declaredMethod.invoke(telephonyManager, slotArgs);
                                msg2 = (String) declaredMethod.invoke(telephonyManager, new Object[]{Integer.valueOf(1)});
                                new StringBuilder("getImeiAndImsi methodName = ").append(methodName).append(" type = ").append(str).append(" and msg1 = ").append(msg1).append(" msg2 = ").append(msg2);
                            }
                        }
                        // Identical values from both slots are recorded once; otherwise each
                        // non-null value is added, so the array holds zero, one or two entries.
                        if (msg1 != null && msg2 != null && msg1.equals(msg2)) {
                            jsonArray.put(msg1);
                        } else {
                            if (msg1 != null) {
                                jsonArray.put(msg1);
                            }
                            if (msg2 != null) {
                                jsonArray.put(msg2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                new StringBuilder("getImeiAndImsi Exception ").append(e.toString());
            }
        }
        return jsonArray;
    }

    /**
     * Above API 22 it adds one entry per active subscription, and an entry may be null or empty
     * when the number is unknown. Below that it adds the single line-1 number. A denied permission
     * gives the single entry "No Permission".
     */
    private static JSONArray getPhoneNumbers() {
        JSONArray jsonArray = new JSONArray();
        Context context = Agent.getContext();
        if (context != null) {
            if (checkPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
                jsonArray.put("No Permission");
            } else {
                if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
                    if (subscriptionManager != null) {
                        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                        if (activeSubscriptionInfoList != null) {
                            for (SubscriptionInfo info : activeSubscriptionInfoList) {
                                jsonArray.put(info.getNumber());
                            }
                        }
                    }
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        jsonArray.put(telephonyManager.getLine1Number());
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * 获取当前服务启动Id.
     *
     * @return start id
     */
    public static synchronized long nextStartId() {
        long l;
        if (startId != 0) {
            l = startId;
        } else {
            long currentTimeMillis = System.currentTimeMillis() / 1000;
            l = CacheStore.getLong("EVERISK_START_ID", currentTimeMillis);
            if (l == currentTimeMillis) {
                CacheStore.putLong("EVERISK_START_ID", l);
                startId = l;
            } else {
                startId = 1 + l;
                CacheStore.putLong("EVERISK_START_ID", startId);
                l = startId;
            }
        }
        return l;
    }

    /**
     * Returns the label of the named package, or "" when it is not installed or the lookup throws.
     */
    public static synchronized String getApkName(Context context, String packageName) {
        String str;
        PackageManager packageManager = context.getPackageManager();
        try {
            str = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            new StringBuilder("ScanApkInfo.getApkName Exception ").append(e.toString());
            str = "";
        }
        return str;
    }

    /**
     * A null or empty udid falls back to CoreBridge.getUniqueId().
     */
    public static String getUdid() {
        String udid = CoreBridge.getUdid();
        return (udid == null || "".equals(udid)) ? CoreBridge.getUniqueId() : udid;
    }

    /**
     * A null or empty udid type falls back to CoreBridge.getUniqueId(), the same value getUdid
     * uses as its fallback.
     */
    public static String getUdidType() {
        String udidType = CoreBridge.getUdidType();
        return (udidType == null || "".equals(udidType)) ? CoreBridge.getUniqueId() : udidType;
    }

    /**
     * Runs the specified command and returns its result
     *
     * @param command the command to run
     * @return the stdout, if the returned code is 0. null otherwise.
     */
    public static String execCommand(String command) {
        String output = null;
        InputStreamReader inputStreamReader = null;
        Process process = null;
        StringBuffer stringBuffer = new StringBuffer();
        try {
            // Runtime.exec(String) splits the command on whitespace and starts no shell, so "ps
            // -ef" becomes two arguments, and pipes or redirections would not be interpreted.
            process = Runtime.getRuntime().exec(command);
            // Reads stdout to its end before waiting for the process to exit, so a long output
            // cannot fill the pipe and stall the command; stderr is not read. The result is null
            // on a non-zero exit or on any exception. Errors are rethrown after the reader and
            // process are closed.
            inputStreamReader = new InputStreamReader(process.getInputStream());
            char[] buffer = new char[1024];
            int readBytes = inputStreamReader.read(buffer, 0, 1024);
            while (readBytes != -1) {
                stringBuffer.append(buffer, 0, readBytes);
                readBytes = inputStreamReader.read(buffer, 0, 1024);
            }
            process.waitFor();
            // exitValue is read only after waitFor has returned, so it does not throw
            // IllegalThreadStateException here.
            if (process.exitValue() == 0) {
                output = stringBuffer.toString();
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e) {
            }
        } catch (Exception e) {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e2) {
            }
        } catch (Throwable e) {
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (IOException e2) {
            }
            throw e;
        }
        return output;
    }

    /**
     * Used as the poll interval of CallbackDispatcher.run. An InterruptedException is swallowed;
     * since it clears the thread's interrupt status, the interruption is lost.
     */
    public static void sleepHalfSecond() {
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
    }

    /**
     * The buffer is sized by available() and filled by a single read call, then decoded as UTF-8.
     */
    public static synchronized String readAssetText(Context context, String fileName) throws IOException {
        InputStream open = context.getAssets().open(fileName);
        byte[] buffer = new byte[open.available()];
        open.read(buffer);
        open.close();
        return new String(buffer, "utf-8");
    }

    /**
     * Stores the object in the cache under the key.
     */
    public static boolean save(JSONObject json, String key) {
        return CacheStore.putJson(key, json);
    }

    /**
     * enqueue the callback message
     */
    public static synchronized void enqueueMessage(String str) {
        new StringBuilder("CallBack info messager, size=").append(String.valueOf(str.length()));
        CallbackDispatcher.enqueue(str);
        if (!dispatcherStarted) {
            dispatcherStarted = true;
            dispatcher.start();
        }
    }

    /**
     * Sends the check result to the business urls, waiting longer after each
     * failed round and retrying until one of them accepts the data.
     */
    public static boolean sendCheckResult(Message handler, Task task) {
        // The payload is built once before the retry loop: the task content is compressed with
        // PayloadCodec and then passed through handler.digest. A null digest or any exception in
        // this block returns false without any network call.
        String serverResp = null; // server response content
        List<String> urls;
        String originText;
        byte[] payload;
        boolean sendSucc; // send result status
        try {
            urls = CoreBridge.getBusinessUrls();
            // The task must be a CheckResult; any other Task throws ClassCastException here and
            // the method returns false.
            originText = ((CheckResult) task).getContent();
            String compressText = PayloadCodec.compress(originText);
            new StringBuilder("send to server, origin data size: ").append(String.valueOf(originText.length())).append(" compressed data size: ").append(compressText.length());
            compressText = handler.digest(compressText);
            if (compressText == null) {
                return false;
            }
            payload = compressText.getBytes();
            new StringBuilder("[FINAL-SEND-TEXT]=[").append(originText).append("], send-length=").append(String.valueOf(originText.length()));
            sendSucc = false;
        } catch (Exception e) {
            return false;
        }
        // Each pass is one round over all URLs. A failed round sleeps and starts again, so the
        // calling thread blocks for as long as no server accepts the data. The only exits are the
        // returns after a success, the return on a null unwrapped reply and the break taken when
        // computing the wait throws.
        while (true) {
            try {
                for (String url : urls) {
                    // The handler's name is appended directly to each base URL, so a base ending
                    // in "/" and a name "upload" post to base + "upload".
                    String realUrl = url + handler.name; // real url
                    ((CheckResult) task).setExtra(url);
                    // static variable
                    sendCount = sendCount + 1;
                    // setExtra has just recorded this URL on the task, so after a success the task
                    // names the server that accepted the data.
                    sendSucc = CoreBridge.post(realUrl, payload, task);
                    if (!sendSucc) {
                        new StringBuilder("send ").append(realUrl).append(" body:[").append(((CheckResult) task).getContent()).append("] error!");
                        sendFailCount = sendFailCount + 1;
                        LogPrinter.print(SendStatus.FAILED);
                    } else {
                        LogPrinter.print(SendStatus.SENT);
                        retryCount = 0;
                        // The raw reply is taken from the task; CoreBridge.post is expected to
                        // have stored it there.
                        serverResp = new String(((CheckResult) task).getResponseBytes());
                        new StringBuilder("[FINAL-SEND-RESPONSE-TEXT]= send-length:").append(String.valueOf(originText.length())).append(", result-length:").append(String.valueOf(serverResp.length()));
                        break;
                    }
                }
            } catch (Exception e) {
            }
            if (!sendSucc) {
                try {
                    // The three timing fields are reloaded from the "http_time" sub-config on
                    // every failed round, so a config change applies to the next wait and stays in
                    // the static fields afterwards.
                    JSONObject httpTime = ConfigLoader.getSubConfig("http_time");
                    if (httpTime != null && httpTime.length() > 0) {
                        if (httpTime.has("wait_time_base")) {
                            waitTimeBase = httpTime.getInt("wait_time_base");
                        }
                        if (httpTime.has("wait_time_step_value")) {
                            waitTimeStep = httpTime.getInt("wait_time_step_value");
                        }
                        if (httpTime.has("wait_time_max")) {
                            waitTimeMax = httpTime.getInt("wait_time_max");
                        }
                    }
                } catch (Exception e) {
                }
                long waitMillis;
                try {
                    // Linear backoff in seconds: wait = step * retries so far + base, capped at
                    // max. With the defaults (10, 10, 900) the rounds wait 10, 20, 30 s and so on,
                    // reaching the 900 s cap on the 90th failed round. retryCount is static, so
                    // the count carries over between calls until a send succeeds.
                    int temp = waitTimeStep * retryCount++ + waitTimeBase;
                    if (temp > waitTimeMax) {
                        temp = waitTimeMax;
                    }
                    new StringBuilder("network not connect. waitTime:").append(temp).append("second.");
                    // Seconds become milliseconds in int arithmetic; the default cap of 900 gives
                    // 900000 ms.
                    waitMillis = temp * 1000;
                } catch (Exception e3) {
                    break;
                }
                try {
                    Thread.sleep(waitMillis);
                } catch (Exception e3) {
                }
                continue;
            }
            ResultCallback cb = task.getListener();
            if (sendSucc) {
                // The reply is passed through handler.digest(byte[]) and then decompressed, the
                // reverse of how the request was built; a null from digest returns false after the
                // data was already accepted.
                String unwrapped = handler.digest(serverResp.getBytes());
                if (unwrapped == null)
                    return false;
                serverResp = PayloadCodec.decompress(unwrapped);
            } else {
                serverResp = "{\"status\": -1, \"msg\": \"send data error,server not response!\", \"time\":\"\"}";
            }
            ((CheckResult) task).setName(serverResp);
            if (cb != null) {
                try {
                    // The listener receives the reply as bytes in the platform default charset;
                    // any exception it throws is ignored and the method still returns true.
                    cb.deliver(serverResp.getBytes());
                } catch (Exception e2) {
                }
            }
            if (HttpdServerChecker.httpDataEnabled) {
                // At 1000 entries, indexes 999 down to 900 are removed, 100 entries in all, before
                // the new task is appended, so the size drops to 901.
                if (pendingResults.size() < 1000) { // add to PendingResults
                    pendingResults.add(task);
                } else {
                    // drop the last 100 entries, from the end so indexes stay valid
                    for (int i = 999; i >= 900; i--) {
                        pendingResults.remove(i);
                    }
                    pendingResults.add(task);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * check whether in offline mode
     */
    public static synchronized boolean isOffline() {
        boolean offline = false;
        try {
            if (licenseJson == null) {
                String gkey = CoreBridge.getGKey();
                if (gkey == null || gkey.equals("")) {
                    return false;
                }
                licenseJson = new JSONObject(CoreBridge.decrypt(gkey));
            }
            if (licenseJson.has("online") && !licenseJson.getBoolean("online")) {
                offline = true;
            }
            return offline;
        } catch (Exception e) {
            return offline;
        }
    }

    /**
     * check whether has the feature[checker] in license
     */
    public static boolean hasLicenseFeature(String checker) {
        boolean hasFeature = true;
        try {
            JSONObject license = licenseJson.getJSONObject("license");
            boolean isLicenseValid = isLicenseValid(license.getString("end_time"));
            boolean enabled = license.has(checker) && license.getInt(checker) == 1;
            if (!isLicenseValid || !enabled) {
                hasFeature = false;
            }
        } catch (Exception e) {
            hasFeature = false;
        }
        return hasFeature;
    }

    /**
     * Both dates are parsed with the same yy-MM-dd GMT pattern, and today is formatted then parsed
     * back, so the comparison is by whole days. An end date equal to today is already invalid, and
     * an unparseable end date also gives false.
     */
    private static boolean isLicenseValid(String str) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy-MM-dd");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Etc/GMT+0"));
        String format = simpleDateFormat.format(new Date());
        try {
            Date endDate = simpleDateFormat.parse(str);
            Date today = simpleDateFormat.parse(format);
            if (endDate.getTime() > today.getTime()) {
                return true;
            }
            new StringBuilder("invalid license: curtime=").append(format).append(", endTime=").append(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * the task result encode
     */
    public static String encodePayload(Message handler, String content) {
        String encText = "";
        try {
            if (CoreBridge.isCustomProtocolUsed()) {
                encText = handler.encrypt(content);
            } else {
                encText = CoreBridge.encrypt(content);
            }
        } catch (Exception e) {
        }
        return encText;
    }

    /**
     * Under the custom protocol this returns null, so callers must handle null. Otherwise it
     * decrypts the bytes as a default-charset string, with a null result or an exception mapped to
     * "".
     */
    public static String decodeResponse(byte[] encdata) {
        String ret;
        try {
            if (CoreBridge.isCustomProtocolUsed()) {
                ret = null;
            } else {
                ret = CoreBridge.decrypt(new String(encdata));
                if (ret == null) {
                    ret = "";
                }
            }
        } catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * Returns the source to remember, and callers pass that value back as lastSource on the next
     * call. It is updated whenever the instruction's source differs, even if no alert is shown. An
     * alert needs a changed source, a non-empty message and a non-empty action; the title defaults
     * to "warning". A null lastSource with a source present throws inside the try and returns
     * null.
     */
    public static String showKeepaliveMessage(JSONObject message, String lastSource) {
        new StringBuilder("keepaliveshowResult:").append(message.toString());
        try {
            if (message.has("instruction")) {
                JSONObject cmdMessage = message.getJSONObject("instruction");
                boolean sourceChanged = false;
                if (cmdMessage.has("source")) {
                    String source = cmdMessage.getString("source");
                    if (!lastSource.equals(source)) {
                        sourceChanged = true;
                        lastSource = source;
                    }
                }
                if (sourceChanged && cmdMessage.has("message") && cmdMessage.getString("message").length() > 0) {
                    String content = cmdMessage.getString("message").trim();
                    String title = "warning";
                    if (cmdMessage.has("title")) {
                        title = cmdMessage.getString("title");
                    }
                    if (cmdMessage.has("action") && cmdMessage.getString("action").length() > 0) {
                        String action = cmdMessage.getString("action").trim();
                        AlertSender.setContext(Agent.getContext());
                        AlertSender.getInstance().showAlert(title, content, action);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastSource;
    }

    /**
     * 把字节码转成16进制字符串
     */
    public static String toHexString(byte[] bytes) {
        int i = 0;
        char[] chars = new char[bytes.length * 2];
        for (int j = 0; i < bytes.length; j += 2) {
            int b = bytes[i] & 255;
            chars[j] = HEX_CHARS[(b >>> 4)];
            chars[(j + 1)] = HEX_CHARS[(b & 0xF)];
            i++;
        }
        return new String(chars);
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * get best location
     */
    public static synchronized Location getBestLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = new String[]{"gps", "network"};
        try {
            List<Location> locationList = new LinkedList<Location>();
            for (int i = 0; i < 2; i++) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(providers[i]);
                if (lastKnownLocation != null) {
                    locationList.add(lastKnownLocation);
                }
            }
            switch (locationList.size()) {
                case 0:
                    return null;
                case 1:
                    return locationList.get(0);
                case 2:
                    boolean isSignificantlyOlder;
                    boolean isLessAccurate;
                    boolean isNewer;
                    int accuracy;
                    boolean isMoreAccurate;
                    boolean isNewerLocation;
                    boolean isLowerAccuracy;
                    boolean isLocationFromSameProvider;
                    boolean isBetterLocation = false;
                    Location location = locationList.get(0);
                    Location lastLocation = locationList.get(1);
                    if (lastLocation == null) {
                        isBetterLocation = true;
                    } else {
                        // Two minutes is the threshold: a gps fix more than 120000 ms newer wins
                        // outright, and one more than 120000 ms older loses outright. For example,
                        // a gps fix 3 minutes newer is returned whatever its accuracy.
                        long timeDelta = location.getTime() - lastLocation.getTime();
                        isNewerLocation = timeDelta > 120000;
                        isSignificantlyOlder = timeDelta < -120000;
                        if (timeDelta > 0) {
                            isNewer = true;
                        } else {
                            isNewer = false;
                        }
                        if (isNewerLocation) {
                            isBetterLocation = true;
                        } else if (!isSignificantlyOlder) {
                            // Accuracy is a radius in metres, so a smaller value is better. The
                            // float difference is truncated to int, so a difference of 0.5 counts
                            // as neither more nor less accurate.
                            accuracy = (int) (location.getAccuracy() - lastLocation.getAccuracy());
                            if (accuracy > 0) {
                                isLessAccurate = true;
                            } else {
                                isLessAccurate = false;
                            }
                            if (accuracy < 0) {
                                isMoreAccurate = true;
                            } else {
                                isMoreAccurate = false;
                            }
                            if (accuracy > 200) {
                                isLowerAccuracy = true;
                            } else {
                                isLowerAccuracy = false;
                            }
                            String provider1 = location.getProvider();
                            String provider2 = lastLocation.getProvider();
                            if (provider1 == null) {
                                isLocationFromSameProvider = provider2 == null;
                            } else {
                                isLocationFromSameProvider = provider1.equals(provider2);
                            }
                            // Within the two-minute window, the gps fix wins if it is more
                            // accurate, or if it is newer and not less accurate. It also wins if
                            // it is newer, at most 200 m worse and from the same provider. For
                            // example, gps 30 s older with accuracy 10 against 40 gives -30 and
                            // gps wins.
                            if (isMoreAccurate) {
                                isBetterLocation = true;
                            } else if (isNewer && !isLessAccurate) {
                                isBetterLocation = true;
                            } else if (isNewer && !isLowerAccuracy && isLocationFromSameProvider) {
                                isBetterLocation = true;
                            }
                        }
                    }
                    if (isBetterLocation) {
                        return locationList.get(0);
                    }
                    return locationList.get(1);
                default:
                    break;
            }
        } catch (SecurityException e2) {
            return null;
        }
        return null;
    }

    /**
     * From API 22, two or more active subscriptions give the ICCIDs of the first two, exactly one
     * gives its ICCID, and none gives an empty array. Below that it holds the single SIM serial
     * number. A denied permission gives "No Permission", and any exception returns the entries
     * collected so far.
     */
    private static JSONArray getSimSerials() {
        JSONArray jsonArray = new JSONArray();
        try {
            if (Agent.getContext() != null) {
                if (checkPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
                    jsonArray.put("No Permission");
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = (SubscriptionManager) Agent.getContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                        if (subscriptionManager != null) {
                            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                            int activeSubscriptionInfoCount = subscriptionManager.getActiveSubscriptionInfoCount();
                            if (activeSubscriptionInfoCount > 0 && activeSubscriptionInfoList != null) {
                                if (activeSubscriptionInfoCount > 1) {
                                    jsonArray.put(activeSubscriptionInfoList.get(0).getIccId());
                                    jsonArray.put(activeSubscriptionInfoList.get(1).getIccId());
                                } else {
                                    Iterator<SubscriptionInfo> iterator = activeSubscriptionInfoList.iterator();
                                    if (iterator.hasNext()) {
                                        jsonArray.put(iterator.next().getIccId());
                                    }
                                }
                            }
                        }
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) Agent.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            jsonArray.put(telephonyManager.getSimSerialNumber());
                        }
                    }
                }
            }
            return jsonArray;
        } catch (Exception e) {
            new StringBuilder("getSimSerialNumber method Exception ").append(e.toString());
            return jsonArray;
        }
    }

    /**
     * A Wi-Fi address is returned first when Wi-Fi is associated (network id not -1) and its
     * address is a valid dotted quad other than 0.0.0.0. Otherwise the mobile address from
     * IpUtils.getLocalIp is used when mobile data is connected and valid, or "" when it is not.
     */
    public static String getDeviceIp() {
        String phoneIp = "";
        String wifiIp = "";
        WifiManager wifiManager = (WifiManager) Agent.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) Agent.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each octet must be 0 to 255; three-digit octets may start with 0 or 1, so a zero-padded
        // octet such as 010 is accepted, while 256 is rejected.
        Pattern pattern = Pattern.compile("(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)\\.(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)");//编译正则
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo == null || !networkInfo.isConnected()) {
                phoneIp = "";
            } else {
                phoneIp = IpUtils.getLocalIp();
                if (!pattern.matcher(phoneIp).matches() || phoneIp == "0.0.0.0" || phoneIp.equals("0.0.0.0")) {
                    phoneIp = "";
                }
            }
        }
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                wifiIp = IpUtils.intToIp(wifiInfo.getIpAddress());
                if (pattern.matcher(wifiIp).matches() && wifiIp != "0.0.0.0" && !wifiIp.equals("0.0.0.0")) {
                    return wifiIp;
                }
            }
        }
        return phoneIp;
    }

    /**
     * Walks directories recursively and collects bare file names without their paths, so the same
     * name in two subfolders appears twice. A path that is not a directory, or an unreadable one,
     * gives an empty list.
     */
    public static List<String> listFileNames(String inputFilePath) {
        List<String> result = new ArrayList<String>();
        try {
            File inputFile = new File(inputFilePath);
            if (inputFile.isDirectory()) {
                File fileList[] = inputFile.listFiles();
                if (fileList != null && fileList.length > 0) {
                    for (File child : fileList) {
                        if (child.isDirectory()) {
                            result.addAll(listFileNames(child.getAbsolutePath()));
                        } else {
                            result.add(child.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("getFileList method Exception ").append(e.toString());
        }
        return result;
    }

    /**
     * Reads checker.inject.dex_match_pattern and dex_filter_pattern from the root config, and both
     * lists must be non-empty or the result is empty. Candidate paths end in .dex or .odex and do
     * not contain this app's package name. Only JSONException is caught, so an invalid Base64
     * string or regex throws out of the method.
     */
    public static JSONArray findDexPaths(Set<String> classloaderPaths) {
        JSONArray dexPaths = new JSONArray();
        JSONArray filters = null;
        Set<String> unfiltered = new HashSet<String>();
        try {
            if (ConfigLoader.rootConfig != null && ConfigLoader.rootConfig.has("checker")) {
                JSONObject checkerConfig = ConfigLoader.rootConfig.getJSONObject("checker");
                JSONObject inject = null;
                if (checkerConfig.has("inject")) {
                    inject = checkerConfig.getJSONObject("inject");
                } else {
                    inject = new JSONObject();
                }
                JSONArray patterns = null;
                if (inject.has("dex_match_pattern")) {
                    patterns = inject.getJSONArray("dex_match_pattern");
                } else {
                    patterns = new JSONArray();
                }
                if (inject.has("dex_filter_pattern")) {
                    filters = inject.getJSONArray("dex_filter_pattern");
                } else {
                    filters = new JSONArray();
                }
                if (patterns.length() != 0 && filters.length() != 0) {
                    for (String str : classloaderPaths) {
                        if (!str.contains(Agent.getContext().getPackageName()) && (str.endsWith(".dex") || str.endsWith(".odex"))) {
                            boolean isFiltered = false;
                            for (int i = 0; i < filters.length(); i++) {
                                // Patterns are Base64 regexes, decoded with Base64.DEFAULT. A
                                // filter must match the whole path to exclude it.
                                String pattern = new String(Base64.decode((String) filters.get(i), Base64.DEFAULT));
                                Pattern p = Pattern.compile(pattern);
                                isFiltered |= p.matcher(str).matches();
                            }
                            if (!isFiltered) {
                                unfiltered.add(str);
                            }
                        }
                    }

                    // Match patterns use find, so they may match part of a path. Each must define
                    // capture group 1, and one path can add an entry for every pattern it matches.
                    // Paths come from a HashSet, so the output order is not the input order.
                    for (String item : unfiltered) {
                        for (int i = 0; i < patterns.length(); i++) {
                            Pattern p = Pattern.compile(new String(Base64.decode((String) patterns.get(i), Base64.DEFAULT)));
                            Matcher matcher = p.matcher(item);
                            if (matcher.find()) {
                                dexPaths.put(matcher.group(1));
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return dexPaths;
    }

    /**
     * Null means not yet read. It is set to -1 before the file is read, so a failed read or a
     * cgroup without "uid" leaves -1 cached and is not retried.
     */
    private static Integer userId = null;

    /**
     * returns the current process userId, read from /proc/self/cgroup
     */
    public static synchronized Integer getUserId() {
        try {
            if (userId == null) {
                userId = -1;
                FileReader cgroupFile = new FileReader("/proc/self/cgroup");
                BufferedReader cgroupReader = new BufferedReader(cgroupFile);
                char[] cgroupBuffer = new char[4096];
                StringBuffer cgroupStr = new StringBuffer();
                while (true) {
                    int len = cgroupReader.read(cgroupBuffer);
                    if (len <= 0) {
                        break;
                    }
                    cgroupStr.append(cgroupBuffer, 0, len);
                }
                cgroupReader.close();
                String realStr = cgroupStr.toString();
                int uidIndex = realStr.lastIndexOf("uid");
                int pidIndex = realStr.lastIndexOf("/pid");
                if (uidIndex < 0) {
                    return -1;
                }
                if (pidIndex <= 0) {
                    pidIndex = realStr.length();
                }
                userId = Integer.valueOf(realStr.substring(uidIndex + 4, pidIndex).replaceAll("\n", ""));
            }
            return userId;
        } catch (Exception e) {
            new StringBuilder("getUserId exception : ").append(e);
            return userId;
        }
    }

    public static int getRuntimeFlags() {
        return FR.ug();
    }

    /**
     * Holds queued callback messages in a static map keyed by message type, and its thread hands
     * each type's batch to the listeners registered for it. takeNextBatch looks types up by the
     * lowercase form of each listener key, so a message whose type has no matching lowercase
     * listener key, or no type at all, is never taken from the map.
     */
    static final class CallbackDispatcher extends Thread {
        /**         * 用来存储需要回调的内容，type-key，content-value结构         */
        private static volatile Map<String, List<String>> contents = Collections.synchronizedMap(new HashMap<String, List<String>>());
        /**         * registered callback listeners, keyed by type         */
        private final Map<?, ?> registerListeners = CoreBridge.getRegisterListeners();
        final String protocolKey = "protol_type";

        CallbackDispatcher() {
        }

        /**
         * Messages are grouped by their "protol_type" value, and a message without it is filed
         * under a null key. Text that is not valid JSON is dropped. The check-then-put holds the
         * map's lock, so takeNextBatch cannot remove the type's list between the check and the add.
         */
        public static void enqueue(Object message) {
            String type = "";
            try {
                // A message that is not a String, or not JSON, throws here and is dropped by the
                // empty catch.
                JSONObject m = new JSONObject((String) message);
                type = m.has("protol_type") ? m.getString("protol_type") : null;
                synchronized (contents) {
                    if (!contents.containsKey(type)) {
                        List<String> contentObjs = new ArrayList<String>(20);
                        contentObjs.add((String) message);
                        contents.put(type, contentObjs);
                    } else {
                        contents.get(type).add((String) message);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Returns at most one type per call: the first key, in the listener map's iteration order,
         * that has queued messages. The batch is keyed by the listener map's original key object
         * so dispatchBatch can find that key's listener set. Because the synchronized map uses
         * itself as the lock, enqueue cannot add to the list once remove has returned.
         */
        private Map<Object, List<String>> takeNextBatch() {
            Map<Object, List<String>> batch = null;
            for (Object type : registerListeners.keySet()) {
                if (contents.containsKey(type.toString().toLowerCase(Locale.ROOT))) {
                    batch = new HashMap<Object, List<String>>();
                    batch.put(type, contents.remove(type.toString().toLowerCase(Locale.ROOT)));
                    return batch;
                }
            }
            return batch;
        }

        /**
         * Sends every message in the single-entry batch to every listener in that type's set
         * through CoreBridge.sendResult. The first exception stops the batch and returns false;
         * run ignores the result, and the unsent messages are not put back.
         */
        public final boolean dispatchBatch(Map<Object, List<String>> batch) {
            Object type = batch.keySet().toArray()[0];
            for (String msg : batch.get(type)) {
                new StringBuilder("==============callback type:[").append(type.toString()).append("] message:[").append(msg).append("].");
                try {
                    for (Object value : (Set<?>) registerListeners.get(type)) {
                        new StringBuilder("==============call back set:[").append(value.toString()).append("]");
                        CoreBridge.sendResult(value, type, msg);
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public final void run() {
            // The Handler is bound to the main looper, so dispatchBatch and every listener call
            // run on the main thread, while this loop only polls. The loop never exits and sleeps
            // 500 ms whenever no type has queued messages.
            Handler handler = new Handler(Looper.getMainLooper());
            while (true) {
                final Map<Object, List<String>> batch = takeNextBatch();
                if (batch == null) {
                    CommonUtils.sleepHalfSecond();
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            dispatchBatch(batch);
                        }
                    });
                }
            }
        }
    }

    public static int maxRetries = 5;
}
