/*
 * Periodic checker that compares the device info cached under K_MSG_DEV, which DevInfoChecker
 * stores on its first run, with freshly collected info through DeviceReuseAnalyzer. Each "mocDev"
 * or "double_open" section in the analyzer's result is reported as its own "devices_reuse"
 * message, so one run can send zero, one or two reports. run is synchronized, so two runs on one
 * instance never interleave. Without an agent context, nothing is collected.
 */
package com.misarel.everisk.checkers.devicereuse;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.checkers.devicereuse.analysis.DeviceReuseAnalyzer;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**  
 * 设备复用检测  
 */  
public class DeviceReuseChecker extends PeriodicChecker implements ResultCallback{  
    public DeviceReuseChecker(){  
        super("device_reuse",30);  
    }  
  
    @Override  
    synchronized public final void run() {  
        try {  
            Context context = Agent.getContext();  
            if(context != null){                  
                JSONObject currentMsg;  
                // Can be null if DevInfoChecker has not cached a snapshot yet. It is passed to the
                // analyzer unchanged.
                JSONObject lastMsg = CacheStore.getJson("K_MSG_DEV");  
                currentMsg = CommonUtils.getDevInfo();                  
                JSONObject result = DeviceReuseAnalyzer.getInstance().analyze(context, lastMsg, currentMsg);                              
                // A null or empty analysis means no reuse finding, so nothing is sent.
                if(result != null && result.length() > 0){  
                    JSONObject inner;                          
                    if(result.has("mocDev")){  
                        JSONObject sbuResult = result.getJSONObject("mocDev");                              
                        inner = ServerClient.getInstance().buildMessage("devices_reuse", sbuResult);  
                        // Returning here ends the whole run, so a failed "mocDev" message also
                        // skips any "double_open" report.
                        if(inner == null){  
                            return;  
                        }  
  
                        report(new CheckResult(this.getName(),inner.toString()),this);  
                    }                      
  
                    if(result.has("double_open")){  
                        JSONObject sbuResult = result.getJSONObject("double_open");                              
                        inner = ServerClient.getInstance().buildMessage("devices_reuse", sbuResult);  
                        if(inner == null){  
                            return;  
                        }  
  
                        report(new CheckResult(this.getName(),inner.toString()),this);  
                    }  
                }              
            }                  
        } catch (JSONException e) {              
            new StringBuilder("DeviceReuseChecker check method JSONException ").append(e.toString());  
        }        
    }  
  
    /**  
     * 回传结果  
     */  
    @Override  
    public final void deliver(Object result) {  
        // Builds a string from the send result and discards it, so delivery has no effect.
        if(result instanceof byte[]){  
            new StringBuilder("DeviceReuseChecker AfterSend Result:").append(new String((byte[]) result));  
        }else{  
            new StringBuilder("DeviceReuseChecker AfterSend Result:").append(result);  
        }  
    }  
}
