package com.misarel.everisk.checkers.host;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.misarel.everisk.Agent;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.CoreBridge;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;

/**
 * Gathers the Wi-Fi connection (SSID, BSSID, IP, MAC) when on Wi-Fi, and the proxy the system
 * would use for the server URL.
 */
public final class WlanInfoCollector {

    private WlanInfoCollector() {
    }

    /**
     * Returns {"ssid","bssid","ip","mac","proxy"} with what applies; an empty object when there
     * is nothing.
     */
    public static JSONObject collect(String serverUrl) {
        JSONObject result = new JSONObject();
        try {
            Context context = Agent.getContext();
            if (context != null && "NETWORK_WIFI".equals(CoreBridge.getNetworkTypeName(context))) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = (wifiManager == null) ? null : wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    result.put("ssid", wifiInfo.getSSID());
                    result.put("bssid", wifiInfo.getBSSID());
                }
                result.put("ip", CommonUtils.getDeviceIp());
                result.put("mac", CommonUtils.getWifiMacAddress());
            }
        } catch (Exception e) {
            new StringBuilder("WlanInfoCollector wifi Exception ").append(e.toString());
        }

        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (serverUrl != null && selector != null) {
                List<Proxy> proxies = selector.select(new URI(serverUrl));
                if (proxies != null) {
                    for (Proxy proxy : proxies) {
                        // The first proxy that is not a direct connection is the one reported.
                        if (proxy.type() != Proxy.Type.DIRECT && proxy.address() != null) {
                            result.put("proxy", proxy.address().toString());
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder("WlanInfoCollector proxy Exception ").append(e.toString());
        }
        return result;
    }
}
