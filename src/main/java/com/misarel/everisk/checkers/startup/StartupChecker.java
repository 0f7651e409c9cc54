package com.misarel.everisk.checkers.startup;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.startup.data.StartupData;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONObject;

/**
 * Runs once and sends the startup info as a "start" message; deliver ignores any result.
 */
public class StartupChecker extends OneTimeChecker implements ResultCallback{

	public StartupChecker(){
		super("startup");
	}
	
	@Override
	public final void run() {
		JSONObject msg = StartupData.getInstance().getStartupInfo();
		// Nothing is reported when the startup info is null or has no keys.
		if( msg == null || msg.length() == 0 ){
			return;
		}
		String sendData = ServerClient.getInstance().buildMessage("start", msg).toString();
		CheckResult r = new CheckResult(getName(), sendData);
		report( r, this);
	}

	@Override
	public final void deliver(Object result) {
	}
	
}
