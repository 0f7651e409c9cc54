/*
 * Collects the crash logs kept by CrashLogStore, turns each non-empty one into a server message
 * and reports it, then handles the server reply by removing the uploaded file. run() refreshes the
 * store before reading both logs. Each report is paired with a fresh CrashChecker whose logPath
 * names the file behind that message, while the instance that runs keeps an empty logPath.
 * deliver() runs on that paired instance, so any deletion uses its own path.
 */
package com.misarel.everisk.checkers.crash;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.crash.store.CrashLogStore;
import com.misarel.everisk.util.CoreBridge;
import com.misarel.everisk.util.ResultCallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-time checker that uploads the stored primary and secondary crash logs. Each upload's callback
 * is a CrashChecker that holds the path of its log, so the server reply arrives in deliver().
 */
public class CrashChecker extends OneTimeChecker implements ResultCallback
{
    /**
     * Set only in run(), from the current context, and compared against the WiFi and 4G name
     * strings.
     */
    private String networkType = "";
    /**
     * Empty on the instance that runs; only the callback instances built in run() get a real path.
     */
    private String logPath = "";

    public CrashChecker()
    {
        super("crash");
    }

    @Override
    public final void run()
    {
        // Refreshing first makes the two getters below return the store's latest logs.
        CrashLogStore.getInstance().refresh();
        JSONObject primaryLog = CrashLogStore.getInstance().getPrimaryLog();
        JSONObject secondaryLog = CrashLogStore.getInstance().getSecondaryLog();
        // Without a context no network type can be read, so nothing is reported.
        if (Agent.getContext() != null)
        {
            this.networkType = CoreBridge.getNetworkTypeName(Agent.getContext());
            // Crash logs are only uploaded over WiFi or 4G
            if (this.networkType.equals("NETWORK_WIFI") || this.networkType.equals("NETWORK_4G"))
            {
                // A null log or one with no keys (length 0) is skipped, so only real content is
                // uploaded.
                if ((primaryLog != null) && (primaryLog.length() > 0))
                {
                    String primaryMsg = ServerClient.getInstance().buildMessage("crash", primaryLog).toString();
                    CheckResult primaryResult = new CheckResult(getName(), primaryMsg);
                    // A new instance per report keeps two paths apart; reusing this would let the
                    // secondary path overwrite the primary one.
                    CrashChecker primaryCallback = new CrashChecker();
                    primaryCallback.logPath = CrashLogStore.getInstance().primaryLogPath;
                    report(primaryResult, primaryCallback);
                }
                if ((secondaryLog != null) && (secondaryLog.length() > 0))
                {
                    String secondaryMsg = ServerClient.getInstance().buildMessage("crash", secondaryLog).toString();
                    CheckResult secondaryResult = new CheckResult(getName(), secondaryMsg);
                    CrashChecker secondaryCallback = new CrashChecker();
                    secondaryCallback.logPath = CrashLogStore.getInstance().secondaryLogPath;
                    report(secondaryResult, secondaryCallback);
                }
            }
        }
    }

    @Override
    public final void deliver(Object result)
    {
        try
        {
            // If the result is not a byte array, str stays empty, parsing it throws JSONException,
            // and no file is deleted.
            String str = "";
            if ((result instanceof byte[]))
            {
                StringBuilder log = new StringBuilder("CrashChecker AfterSend Result:");
                log.append(new String((byte[])result));
                str = new String((byte[])result);
            }
            else
            {
                StringBuilder log = new StringBuilder("CrashChecker AfterSend Result:");
                log.append(result);
            }
            // Each report gets its own reply, and its status 0 deletes only the log file it carried.
            JSONObject reply = new JSONObject(str);
            // Delete the stored crash log once the server confirms receipt
            if ((reply.length() > 0) && (reply.has("status")) && (reply.getInt("status") == 0))
            {
                // The existence check skips a file that is already gone.
                if (new File(this.logPath).exists())
                    new File(this.logPath).delete();
            }
        }
        catch (JSONException e)
        {
            // Parse and other errors are caught here, so a bad reply leaves the log file in place
            // and never reaches the caller.
            StringBuilder log = new StringBuilder("CrashChecker result method JSONException ");
            String str = e.toString();
            log.append(str);
        }
        catch (Exception e)
        {
            StringBuilder log = new StringBuilder("CrashChecker result method Exception ");
            String str = e.toString();
            log.append(str);
        }
    }
}
