/*
 * Checks the license against its end date. It asks the download receiver for {"type":["license"]}
 * and receives the reply through deliver, which records responded and valid and caches the
 * payload. checkLicense prefers the cached K_LICENSE and otherwise retries the request. run
 * resyncs at most once a week, and onReset forces a resync. The static syncing flag, set by
 * Agent.init, short-circuits both.
 */
package com.misarel.everisk.license;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.download.DownloadReceiver;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.ResultCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class LicenseChecker extends OneTimeChecker implements ResultCallback {
    private static LicenseChecker instance = null;
    private boolean responded;
    private boolean valid;

    /**
     * Set from the cache in checkLicense and from any byte[] reply in deliver, even one without a
     * license object.
     */
    public static JSONObject cachedLicense = null;

    private final String checkName = "license";

    private LicenseChecker() {
        super("license");

        responded = false;
        valid = false;
    }

    public static synchronized LicenseChecker getInstance() {
        if (instance == null) {
            instance = new LicenseChecker();
        }
        return (LicenseChecker) instance;
    }

    public static boolean syncing = false;
    @Override
    public final void run() {
        if (syncing)
            return;
        long startTime = CacheStore.getLong("license_sync_time_key", 0L);
        boolean bSync;
        // 3600000 ms × 168 = 604,800,000 ms, i.e. 7 days. A last sync 8 days ago, or a stored 0,
        // triggers a new request.
        if ((startTime == 0L) || (System.currentTimeMillis() - startTime >= 3600000L * 168L)) {
            bSync = true;
        } else {
            bSync = false;
        }
        if (!bSync)
            return;
        try {
            JSONObject data = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            jsonArray.put("license");
            try {
                data.put("type", jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject msg = ServerClient.getInstance().buildMessage("download", data);

            DownloadReceiver r = new DownloadReceiver();
            CheckResult response = new CheckResult("license", msg.toString());
            response.setListener(this);
            r.handle(response);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Formats today in GMT as yy-MM-dd and parses both strings with that pattern, so only whole
     * days compare. An end date equal to today is expired, while one a day later is valid. An
     * unparseable end date leaves the result true.
     */
    private static boolean isValidEndTime(String endTime) {
        boolean bIsValid = true;
        SimpleDateFormat sf = new SimpleDateFormat("yy-MM-dd");
        TimeZone tz = TimeZone.getTimeZone("Etc/GMT+0");
        sf.setTimeZone(tz);
        String curTime = sf.format(new Date());
        try {
            Date eDate = sf.parse(endTime);
            Date cDate = sf.parse(curTime);
            if (eDate.getTime() <= cDate.getTime()) {
                new StringBuilder("invalid license, curTime=").append(curTime).append(", endTime=").append(endTime);
                bIsValid = false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return bIsValid;
    }

    public final boolean checkLicense() {
        boolean bLicense = true;
        JSONObject data = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        jsonArray.put("license");
        try {
            data.put("type", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject msg = ServerClient.getInstance().buildMessage("download", data);

        DownloadReceiver r = new DownloadReceiver();
        CheckResult response = new CheckResult("license", msg.toString());
        response.setListener(this);

        // A cached payload ends the check here. If it lacks license or end_time, the result stays
        // true.
        cachedLicense = CacheStore.getJson("K_LICENSE");
        if (cachedLicense != null) {
            new StringBuilder("Local license: ").append(cachedLicense.toString());
            try
            {
                JSONObject license = cachedLicense.optJSONObject("license");
                if(license != null && license.has("end_time"))
                {
                    String end_time = license.getString("end_time");
                    bLicense = isValidEndTime(end_time);
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
            return bLicense;
        }

        // 未收到响应时按有效处理
        int retrys = 3;
        // Up to 3 requests, with sleeps of 1 s, 2 s, then 3 s after each miss. responded is set
        // only by deliver and is read right after each handle call.
        for (long i = 0L; i < retrys; i += 1L) {
            r.handle(response);
            if (responded) {
                bLicense = this.valid;
                break;
            }
            try {
                Thread.sleep(1000L * (i + 1L));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bLicense;
    }

    @Override
    public final String getName() {
        return "license";
    }

    @Override
    public final void onReset() {
        if (syncing)
            return;
        super.onReset();
        CacheStore.putLong("license_sync_time_key", 0L);
        // Because the sync time was just zeroed, run's weekly check always passes and a new
        // request is sent.
        run();
    }

    @Override
    public final void deliver(Object result) {
        try {
            if (result instanceof byte[]) {
                // The whole payload is lowercased, so keys and end_time are matched in lower case.
                JSONObject data = new JSONObject(new String((byte[]) result).toLowerCase());
                cachedLicense = data;
                if (data.has("license")) {
                    JSONObject license = data.getJSONObject("license");
                    // getJSONObject throws if the value is not an object, which the outer catch
                    // absorbs, leaving responded unchanged.
                    if (license == null) {
                        this.responded = false;
                        return;
                    }
                    if (license.has("end_time")) {
                        String endTime = license.getString("end_time");
                        valid = isValidEndTime(endTime);
                        responded = true;
                        // Cached whenever end_time exists, even if expired, so later checkLicense
                        // calls reuse this verdict from cache.
                        CacheStore.putJson("K_LICENSE", data);
                        // Restarts the 7-day window that run uses.
                        CacheStore.putLong("license_sync_time_key", System.currentTimeMillis());
                    } else {
                        this.responded = false;
                    }
                } else {
                    this.responded = false;
                }
            } else {
                new StringBuilder("Result:").append(result);
            }
        } catch (Exception e) {
            e.getMessage();
            e.getStackTrace();
        }
    }
}
