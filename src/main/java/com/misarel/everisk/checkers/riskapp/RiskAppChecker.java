package com.misarel.everisk.checkers.riskapp;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.checkers.riskapp.scan.RiskApp;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once and reports, as a "risk_app" message, which packages of the "list" in its config
 * are installed, with their name and version.
 */
public class RiskAppChecker extends OneTimeChecker implements ResultCallback {

	public RiskAppChecker() {
		super("risk_app");
	}

	@Override
	public final void run() {
		try {
			Context context = Agent.getContext();
			JSONObject config = ConfigLoader.load("risk_app");
			// Nothing is checked without a context or a configured list.
			if (context == null || config == null)
				return;
			JSONArray list = config.optJSONArray("list");
			if (list == null)
				return;
			JSONArray apps = new JSONArray();
			for (int i = 0; i < list.length(); i++) {
				String pkg = list.optString(i, "");
				if (pkg.length() > 0 && RiskApp.isPkgInstalled(pkg)) {
					JSONObject app = new JSONObject();
					app.put("pkg_name", pkg);
					app.put("app_name", CommonUtils.getApkName(context, pkg));
					app.put("ver_name", CommonUtils.getPackageVersion(pkg));
					apps.put(app);
				}
			}
			if (apps.length() == 0)
				return;
			JSONObject data = new JSONObject();
			data.put("apps", apps);
			JSONObject msg = ServerClient.getInstance().buildMessage("risk_app", data);
			report(new CheckResult(getName(), msg.toString()), this);
		} catch (JSONException e) {
			new StringBuilder("RiskAppChecker check method JSONException ").append(e.toString());
		}
	}

	@Override
	public final void deliver(Object result) {
	}
}
