package com.misarel.everisk.checkers.keepalive;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.keepalive.KeepaliveReceiver;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a keepalive message each period, even while the agent is disabled, and shows the alert
 * that a reply's instruction carries.
 */
public class KeepaliveChecker extends PeriodicChecker implements ResultCallback {
	/**
	 * Source of the last instruction, so that one source is alerted once.
	 */
	private String lastSource = "";

	public KeepaliveChecker() {
		super("keepalive", 5);
	}

	@Override
	public final void run() {
		JSONObject msg = ServerClient.getInstance().buildMessage("keepalive", new JSONObject());
		CheckResult request = new CheckResult(getName(), msg.toString());
		request.setListener(this);
		new KeepaliveReceiver().handle(request);
	}

	@Override
	public final void deliver(Object result) {
		try {
			if (result instanceof byte[]) {
				lastSource = CommonUtils.showKeepaliveMessage(new JSONObject(new String((byte[]) result)), lastSource);
			}
		} catch (JSONException e) {
			new StringBuilder("KeepaliveChecker deliver JSONException ").append(e.toString());
		}
	}
}
