package com.misarel.everisk.checkers.startup.data;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.CoreBridge;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the startup info: the app's package and version, the start id, the network type and
 * the permission status.
 */
public final class StartupData {
	private static final StartupData instance = new StartupData();

	private StartupData(){
	}

	public static StartupData getInstance(){
		return instance;
	}

	/**
	 * Returns null when there is no context.
	 */
	public JSONObject getStartupInfo(){
		Context context = Agent.getContext();
		if( context == null ){
			return null;
		}
		JSONObject info = new JSONObject();
		try{
			String pkgName = context.getPackageName();
			info.put("pkg_name", pkgName);
			info.put("version", CommonUtils.getPackageVersion(pkgName));
			info.put("start_id", CommonUtils.nextStartId());
			info.put("network", CoreBridge.getNetworkTypeName(context));
			info.put("permission", CommonUtils.getPermissionStatus());
		}catch(JSONException e){
			new StringBuilder("StartupData getStartupInfo JSONException ").append(e.toString());
		}
		return info;
	}
}
