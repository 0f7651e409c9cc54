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

        String hostReport;
        JSONObject jobj = buildReport();
        if(jobj!=null) {
            hostReport = "" + jobj.toString();
            CheckResult result = new CheckResult(this.getName(), hostReport);
            report(result, HostFraudChecker.this);
        }
    }

    @Override
    public void deliver(Object result) {

    }

    private  JSONObject buildReport() {
        JSONObject obj = null;
        try {
            JSONObject finalReport = new JSONObject();
            JSONArray appTrafficReport = AppTrafficCollector.collect();
            JSONObject wlanReport = WlanInfoCollector.collect(ServerConfig.getServerUrl());
            if(appTrafficReport.length()!=0||wlanReport.length()!=0) {
                String loginURL = ServerConfig.getServerUrl();
                Pattern REG_EXP_REMOTE_HOST = Pattern.compile( "https?://([^\\s:/]+)", Pattern.CASE_INSENSITIVE  );
                Matcher login_url_matcher = REG_EXP_REMOTE_HOST.matcher( loginURL );

                String ipaddress = "";
                if(login_url_matcher.find())	{
                    ipaddress = login_url_matcher.group( 1 );
                }

                JSONObject tracerouteReport = TracerouteCollector.trace( ipaddress );
                finalReport.put("data", appTrafficReport);
                new StringBuilder("wlan:").append(wlanReport);
                if (wlanReport.length() != 0)
                    finalReport.put("wlan", wlanReport);
                // Only report when the data differs from the previous report
                if (!(this.lastReport.equals(finalReport.toString()))) {
                    this.lastReport = finalReport.toString();
                    finalReport.put("traceroute", tracerouteReport);
                    obj= ServerClient.getInstance().buildMessage("host_fraud", finalReport);
                }

            }
        } catch (Exception e) {
        }
        return obj;
    }
}
