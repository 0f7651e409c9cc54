/*
 * Uploads the app install and uninstall records that ApkInfoScanner produces. run scans, drains
 * the scanner's pending records, wraps them in a message and queues it with itself as callback.
 * deliver then passes the server reply back to the scanner so that sent entries get flagged.
 */
package com.misarel.everisk.checkers.apkinfo;

import android.content.Context;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.apkinfo.scan.ApkInfoScanner;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfoChecker extends OneTimeChecker implements ResultCallback  {

	private JSONArray pendingInfo = new JSONArray();

	public ApkInfoChecker() {
		super("apk_info");
	}

	@Override
	public final void onReset() {
		super.onReset();
		// Clears the remembered batch, then rescans and reports on the caller's thread.
		pendingInfo = new JSONArray();
		beforeRun();
		run();
	}

	@Override
	public final void run() {
		try {
			Context context = Agent.getContext();
			if (null == context)
				return;

			// Locks this checker so that two runs don't interleave the scan, the drain and the
			// pendingInfo update.
			synchronized (this) {
				ApkInfoScanner.getInstance().scanInstalledApps(context);
				JSONArray pendingApks = ApkInfoScanner.getInstance().getPendingApkMsgs();

				new StringBuilder("mergeApkInfo.length() == ").append(pendingApks.length());
				JSONObject req = new JSONObject();
				try {
					req.put("data", pendingApks);
					// Kept until deliver, which marks these apps as sent.
					pendingInfo = pendingApks;
					JSONObject resp = ServerClient.getInstance().buildMessage("apkinfo", req);
					report(new CheckResult(getName(), resp.toString()), this);
				} catch (JSONException e) {
					new StringBuilder("ApkInfoChecker.sendMsg JSONException ").append(e.toString());
				}
			}
		} catch (Exception e) {
			new StringBuilder("apkinfo checker exception : ").append(e.getMessage());
		}
	}

	@Override
	public final void deliver(Object result) {
		try {
			if (result instanceof byte[]) {
				String info = new String((byte[]) result);
				JSONObject jo = new JSONObject(info);
				// Only status 0 marks the batch; any other reply or a non-byte result changes
				// nothing, and malformed JSON is caught.
				if (jo.has("status")
						&& jo.getInt("status") == 0) {
					ApkInfoScanner.onSendFinished(pendingInfo, jo);
				}
			} else {
				new JSONObject(result.toString());
			}
		} catch (JSONException e) {
			new StringBuilder("ApkInfoChecker AfterSend Transform Result JSONException ").append(e.toString());
		}
	}

}
