package com.misarel.everisk.checkers.host;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.ServerConfig;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.util.ResultCallback;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class HostFraudChecker extends PeriodicChecker implements ResultCallback {

    protected String lastReport = "";

    public HostFraudChecker() {
        super("host", 30);
    }

    @Override
    public void run() {

        JSONObject msg = buildReport();
        if(msg!=null) {
            CheckResult result = new CheckResult(this.getName(), msg.toString());
            report(result, HostFraudChecker.this);
        }
    }

    @Override
    public void deliver(Object result) {

    }

    private  JSONObject buildReport() {
        JSONObject msg = null;
        try {
            JSONObject finalReport = new JSONObject();
            JSONArray appTrafficReport = AppTrafficCollector.collect();
            JSONObject wlanReport = WlanInfoCollector.collect(ServerConfig.getServerUrl());
            if(appTrafficReport.length()!=0||wlanReport.length()!=0) {
                String serverUrl = ServerConfig.getServerUrl();
                Pattern remoteHost = Pattern.compile( "https?://([^\\s:/]+)", Pattern.CASE_INSENSITIVE  );
                Matcher matcher = remoteHost.matcher( serverUrl );

                String host = "";
                if(matcher.find())	{
                    host = matcher.group( 1 );
                }

                JSONObject tracerouteReport = TracerouteCollector.trace( host );
                finalReport.put("data", appTrafficReport);
                new StringBuilder("wlan:").append(wlanReport);
                if (wlanReport.length() != 0)
                    finalReport.put("wlan", wlanReport);
                // Only report when the data differs from the previous report
                if (!(this.lastReport.equals(finalReport.toString()))) {
                    this.lastReport = finalReport.toString();
                    finalReport.put("traceroute", tracerouteReport);
                    msg= ServerClient.getInstance().buildMessage("host_fraud", finalReport);
                }

            }
        } catch (Exception e) {
        }
        return msg;
    }
}
