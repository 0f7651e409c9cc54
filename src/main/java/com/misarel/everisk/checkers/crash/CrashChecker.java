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
    private String networkType = "";
    private String logPath = "";

    public CrashChecker()
    {
        super("crash");
    }

    @Override
    public final void run()
    {
        CrashLogStore.getInstance().refresh();
        JSONObject localJSONObject1 = CrashLogStore.getInstance().getPrimaryLog();
        JSONObject localJSONObject2 = CrashLogStore.getInstance().getSecondaryLog();
        // Without a context no network type is read and nothing is reported on this run.
        if (Agent.getContext() != null)
        {
            this.networkType = CoreBridge.getNetworkTypeName(Agent.getContext());
            // Crash logs are only uploaded over WiFi or 4G
            if (this.networkType.equals("NETWORK_WIFI") || this.networkType.equals("NETWORK_4G"))
            {
                // A null or empty log is skipped, so an empty store sends nothing.
                if ((localJSONObject1 != null) && (localJSONObject1.length() > 0))
                {
                    String str1 = ServerClient.getInstance().buildMessage("crash", localJSONObject1).toString();
                    CheckResult localCheckResult1 = new CheckResult(new CrashChecker().getName(), str1);
                    CrashChecker callback1 = new CrashChecker();
                    callback1.logPath = CrashLogStore.getInstance().primaryLogPath;
                    report(localCheckResult1, callback1);
                }
                if ((localJSONObject2 != null) && (localJSONObject2.length() > 0))
                {
                    String str2 = ServerClient.getInstance().buildMessage("crash", localJSONObject2).toString();
                    CheckResult localCheckResult2 = new CheckResult(new CrashChecker().getName(), str2.toString());
                    CrashChecker callback2 = new CrashChecker();
                    callback2.logPath = CrashLogStore.getInstance().secondaryLogPath;
                    report(localCheckResult2, callback2);
                }
            }
        }
    }

    @Override
    public final void deliver(Object paramObject)
    {
        try
        {
            String str = "";
            // Only a byte[] reply fills str; any other reply leaves it empty, so the JSON parse
            // throws and no file is deleted.
            if ((paramObject instanceof byte[]))
            {
                StringBuilder localStringBuilder2 = new StringBuilder("CrashChecker AfterSend Result:");
                localStringBuilder2.append(new String((byte[])paramObject));
                str = new String((byte[])paramObject);
            }
            else
            {
                StringBuilder localStringBuilder1 = new StringBuilder("CrashChecker AfterSend Result:");
                localStringBuilder1.append(paramObject);
            }
            // Each report gets its own reply, and its status 0 deletes only the log file it carried.
            JSONObject localJSONObject = new JSONObject(str);
            // Delete the stored crash log once the server confirms receipt
            if ((localJSONObject.length() > 0) && (localJSONObject.has("status")) && (localJSONObject.getInt("status") == 0))
            {
                // The result of delete() is not checked, so a file that fails to delete stays on
                // disk.
                if (new File(this.logPath).exists())
                    new File(this.logPath).delete();
            }
        }
        catch (JSONException localJSONException)
        {
            StringBuilder localStringBuilder2 = new StringBuilder("CrashChecker result method JSONException ");
            String str = localJSONException.toString();
            localStringBuilder2.append(str);
        }
        catch (Exception localException)
        {
            StringBuilder localStringBuilder3 = new StringBuilder("CrashChecker result method Exception ");
            String str = localException.toString();
            localStringBuilder3.append(str);
        }
    }
}
