package com.misarel.everisk.checkers.host;

import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;

import com.misarel.everisk.Agent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the bytes received and sent by each non-system app, from TrafficStats, for the apps that
 * have any traffic.
 */
public final class AppTrafficCollector {

    private AppTrafficCollector() {
    }

    /**
     * Returns [{"pkg_name","uid","rx","tx"},...]; what was gathered so far when something fails.
     */
    public static JSONArray collect() {
        JSONArray result = new JSONArray();
        try {
            List<ApplicationInfo> apps = Agent.getContext().getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                    continue;
                long rx = TrafficStats.getUidRxBytes(app.uid);
                long tx = TrafficStats.getUidTxBytes(app.uid);
                // TrafficStats gives -1 (UNSUPPORTED) when it cannot tell; such apps count as
                // without traffic.
                if (rx > 0 || tx > 0) {
                    JSONObject item = new JSONObject();
                    item.put("pkg_name", app.packageName);
                    item.put("uid", app.uid);
                    item.put("rx", rx);
                    item.put("tx", tx);
                    result.put(item);
                }
            }
        } catch (Exception e) {
            new StringBuilder("AppTrafficCollector collect Exception ").append(e.toString());
        }
        return result;
    }
}
