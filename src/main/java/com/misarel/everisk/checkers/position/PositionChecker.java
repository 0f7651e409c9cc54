package com.misarel.everisk.checkers.position;

import android.content.Context;
import android.location.Location;

import com.misarel.everisk.Agent;
import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Periodic checker, 60 s by default, that reports the best last known location as a "position"
 * message when there is one.
 */
public class PositionChecker extends PeriodicChecker implements ResultCallback {

	public PositionChecker() {
		super("position", 60);
	}

	@Override
	public final void run() {
		try {
			Context context = Agent.getContext();
			if (context == null)
				return;
			Location location = CommonUtils.getBestLocation(context);
			// Nothing is reported without a location.
			if (location == null)
				return;
			JSONObject data = new JSONObject();
			data.put("latitude", location.getLatitude());
			data.put("longitude", location.getLongitude());
			// Boxed as a Float so the accuracy keeps its float text, e.g. 3.3 rather than 3.299999952316284.
			data.put("accuracy", Float.valueOf(location.getAccuracy()));
			data.put("provider", location.getProvider());
			data.put("time", location.getTime());
			JSONObject msg = ServerClient.getInstance().buildMessage("position", data);
			report(new CheckResult(getName(), msg.toString()), this);
		} catch (JSONException e) {
			new StringBuilder("PositionChecker check method JSONException ").append(e.toString());
		}
	}

	@Override
	public final void deliver(Object result) {
	}
}
