package com.misarel.everisk.checkers.gyroscope;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.gyroscope.sensor.GyroscopeSensorListener;
import com.misarel.everisk.util.ResultCallback;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GyroscopeChecker extends OneTimeChecker implements ResultCallback {

	Timer timer;

	public GyroscopeChecker() {
		super("gyroscope");
	}

	@Override
	public void deliver(Object result) {

	}

	@Override
	public void run() {
		GyroscopeSensorListener.getInstance().startListening();

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				JSONObject data = new JSONObject();
				JSONArray readings = GyroscopeSensorListener.getInstance().drainReadings();

				try {
					if(readings.length() > 0){
						data.put("gyroscope", readings);
						JSONObject msg = ServerClient.getInstance().buildMessage("gyroscope", data);
						CheckResult result = new CheckResult(GyroscopeChecker.this.getName(), msg.toString());
						report(result, GyroscopeChecker.this);
					}
					timer.cancel();
				}catch (JSONException e){
					new StringBuilder("gyroscopeToByte[]errors:").append(e.toString());
				}
			}
		}, 30*1000);

	}
}
