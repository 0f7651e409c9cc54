/*
 * One-time checker that collects device info, reports it as a "devinfo" message, and stores the
 * first snapshot under K_MSG_DEV as the baseline DeviceReuseChecker compares against. Empty or
 * null device info ends the run with no report and no caching.
 */
package com.misarel.everisk.checkers.devinfo;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONObject;

public class DevInfoChecker extends OneTimeChecker implements ResultCallback {
	public DevInfoChecker() {
		super("dev_info");
	}

	@Override
	public final synchronized void run() {
		JSONObject json = CommonUtils.getDevInfo();
		if (json == null || json.length() == 0)
			return;
		JSONObject in = ServerClient.getInstance().buildMessage("devinfo", json);
		report(new CheckResult(DevInfoChecker.this.getName(), in.toString()), this);
		JSONObject lastMsg = CacheStore.getJson("K_MSG_DEV");
		// Written only when absent, so later runs and resets never replace the earliest snapshot.
		if (lastMsg == null) {
			CacheStore.putJson("K_MSG_DEV", json);
		}
	}

	@Override
	public final void onReset() {
		super.onReset();
		// Calls beforeRun and then run directly, so a reset sends a fresh report and repeats the
		// cache check at once.
		beforeRun();
		run();
	}

	/**
	 * 回传结果
	 */
	@Override
	public final void deliver(Object result) {
		if (result instanceof byte[]) {
			new StringBuilder("DevInfoChecker AfterSend Result:").append(new String((byte[]) result));
		} else {
			new StringBuilder("DevInfoChecker AfterSend Result:").append(result);
		}
	}
}
