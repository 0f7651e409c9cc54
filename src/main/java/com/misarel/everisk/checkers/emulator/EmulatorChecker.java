/*
 * One-time checker that runs EmulatorProbe against the agent context. Unless the detected type is
 * in the "emulator" config whitelist, it sets the static detected flag and puts an "emulator"
 * message straight onto the agent scheduler rather than going through report. Any exception while
 * probing or building the message yields no report. deliver does nothing.
 */
package com.misarel.everisk.checkers.emulator;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**  
 * 模拟器检测 
 */  
public class EmulatorChecker extends OneTimeChecker implements ResultCallback {  
  
    public EmulatorChecker(){  
        super("emulator");  
    }  
  
    /**
     * Static and set only on a non-whitelisted detection. This class never resets it.
     */
    public static boolean detected = false;  
  
    @Override  
    public final void run() {  
        JSONObject jsonObject = collectResult();  
        if (jsonObject != null) {  
            CheckResult checkResult = new CheckResult(this.getName(),jsonObject.toString());  
            Agent.getInstance().getScheduler().enqueue(checkResult);  
        }  
  
    }  
    private static JSONObject collectResult(){  
        JSONObject emulatorProbeJson;  
        JSONObject result = null;  
        try {  
            emulatorProbeJson = (new EmulatorProbe(Agent.getContext())).detect();  
            // A missing "type" key throws, which is caught below, so nothing is reported and
            // detected stays false.
            if (emulatorProbeJson != null && !isWhitelisted(emulatorProbeJson.getString("type"))) {  
                detected = true;  
                result = ServerClient.getInstance().buildMessage("emulator",emulatorProbeJson);  
            }  
        } catch (Exception e) {  
            //Ignore  
        }  
        return result;  
    }  
    @Override  
    public final void deliver(Object result) {  
  
    }  
  
    /**
     * Matches without regard to case: a rule "abc" whitelists type "ABC". A missing config, a
     * missing whitelist array or any error returns false, so the detection is still reported.
     */
    private static boolean isWhitelisted(String type){  
        boolean result = false;  
        try {  
            JSONObject config = ConfigLoader.load("emulator");  
            if(config != null){  
                JSONArray whiteList = config.getJSONArray("whitelist");  
  
                for(int i = 0;i < whiteList.length();i++){  
                    String rule = whiteList.getString(i);  
                    if(rule.equalsIgnoreCase(type)){  
                        return true;  
                    }  
                }  
            }  
            return result;  
        } catch (Exception e) {  
        }  
        return result;  
    }  
    /**
     * Does nothing when no "emulator" config loads. Otherwise it passes the loaded config to
     * CommonUtils.save with an empty string.
     */
    public static void clearCache(){  
        JSONObject config = ConfigLoader.load("emulator");  
        if(config != null){  
            CommonUtils.save(config, "");  
        }  
    }  
}
