package com.misarel.everisk.checkers.userdata;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.util.CoreBridge;
import com.misarel.everisk.util.ResultCallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataChecker extends PeriodicChecker implements ResultCallback {

	/**
	 * These maps are static, so every instance shares them; each is fetched from CoreBridge only
	 * while it is still null.
	 */
	private static Map<String, List<?>> extraObjDataMaps = null;
	private static Map<String, List<?>> extraJsonObjDataMaps = null;
	/**
	 * Kept across runs, so an object equal to the last one sent is skipped even on a later run.
	 */
	public static volatile JSONObject lastUserData = null;
	private static Map<String, List<?>> extraDataMaps = null;

	public UserDataChecker() {
		super("user_data", 10);
	}
	
	@Override
	public final void run() {
		synchronized (this) {
			JSONArray userdataMsg;
			try{
				if(extraDataMaps == null){
					extraDataMaps = (Map) CoreBridge.getUserExtraDataMaps();
				}
				if( extraObjDataMaps == null){
					extraObjDataMaps = (Map) CoreBridge.getUserExtraObjDataMaps();	
				}
				if( extraJsonObjDataMaps == null){
					extraJsonObjDataMaps = (Map) CoreBridge.getUserExtraJsonObjDataMaps();
				}
				// Each object here is sent alone and is compared only with the last one sent, not
				// with all earlier ones.
				if( extraJsonObjDataMaps != null && !extraJsonObjDataMaps.isEmpty() ){
					new StringBuilder().append("userdata = ").append(extraJsonObjDataMaps.toString());
					Iterator<String> it = extraJsonObjDataMaps.keySet().iterator(); 
					while(it.hasNext()){
						String key = it.next();
						List<JSONObject> listUserdata = (List<JSONObject>) extraJsonObjDataMaps.get(key);
						Iterator<JSONObject> dataIt = listUserdata.iterator();
						while(dataIt.hasNext()){
							JSONObject userdata = dataIt.next();
							if(lastUserData == null){
								send(userdata);
								lastUserData = userdata;
							}else{
								if(!isSameData(lastUserData,userdata)){
									send(userdata);
									lastUserData = userdata;
								}
							}
						}
						// Removing the key once its list is handled keeps it from being sent again
						// next run.
						it.remove();
					}
				}
				// The other two maps are merged into one message, an array of single-key objects
				// wrapped as {"user_data": [...]}.
				userdataMsg = new JSONArray();
				JSONObject userjsondata = new JSONObject();
				if (extraObjDataMaps != null && !extraObjDataMaps.isEmpty()) {
					new StringBuilder().append("userdata = ").append(extraObjDataMaps.toString());
					Iterator<String> it = extraObjDataMaps.keySet()
							.iterator();
					while (it.hasNext()) {
						String key = it.next();
						JSONObject object = new JSONObject();
						List<JSONObject> listUserdata = (List<JSONObject>) extraObjDataMaps
								.get(key);
						JSONArray array = new JSONArray();
						Iterator<JSONObject> dataIt = listUserdata.iterator();
						while (dataIt.hasNext()) {
							JSONObject userdata = dataIt.next();
							array.put(userdata);
						}
						object.put(key, array);
						userdataMsg.put(object);
						it.remove();
					}
				}
				if (extraDataMaps != null && !extraDataMaps.isEmpty()) {
					new StringBuilder().append("userdata = ").append(extraDataMaps.toString());
					Iterator<String> it = extraDataMaps.keySet().iterator();
					while (it.hasNext()) {
						String key = it.next();
						JSONObject object = new JSONObject();
						List<String> listUserdata = (List<String>) extraDataMaps.get(key);
						JSONArray array = new JSONArray();
						Iterator<String> dataIt = listUserdata.iterator();
						while (dataIt.hasNext()) {
							String userdata = dataIt.next();
							array.put(userdata);
						}
						object.put(key, array);
						userdataMsg.put(object);
						it.remove();
					}
				}
				// Nothing is sent when both maps were empty.
				if (userdataMsg.length() > 0) {
					userjsondata.put("user_data", userdataMsg);
					send(userjsondata);
				}
			}catch(JSONException e){
				new StringBuilder().append("send userdataMsg JSONException ").append(e.toString());
			}
			
		}
	}

	private void send(JSONObject msg) {
		// Empty objects are never reported.
		if (msg.length() > 0) {
			String r = ServerClient.getInstance().buildMessage("userdata", msg).toString();
			CheckResult result = new CheckResult(getName(), r);
			report(result, this);
		}
	}
	/**
	 * True when both objects have the same keys and each value pair is equal by equals(); a
	 * JSONException also gives true.
	 */
	private static boolean isSameData(JSONObject js1, JSONObject js2){
		try {
			Iterator<String> keys = js1.keys();
			while(keys.hasNext()){
				String key = keys.next();
				if(js2.has(key)){
					if(!js1.get(key).equals(js2.get(key))){
						return false;
					}
				}else{
					return false;
				}
			}
			// This second pass catches keys that are only in js2.
			keys = js2.keys();
			while(keys.hasNext()){
				String key = keys.next();
				if(js1.has(key)){
					
				}else{
					return false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public final void deliver(Object result) {
	}

}
