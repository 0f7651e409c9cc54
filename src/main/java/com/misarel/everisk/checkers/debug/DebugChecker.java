/*
 * Starts a background thread that asks DebugDetector every three seconds whether a debugger is
 * present and, on the first positive answer, reports one "debug" message carrying the current
 * detectionType, then stops polling. If building or reporting that message throws, the error is
 * swallowed and polling goes on. deliver builds a result string and discards it.
 */
package com.misarel.everisk.checkers.debug;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.checkers.debug.probe.DebugDetector;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONObject;

public class DebugChecker extends OneTimeChecker implements ResultCallback {
	/**
	 * Shared static state: DebugDetector writes "ptrace" here when its last fallback check fires,
	 * and the polling loop reads it when building the message.
	 */
	public static String detectionType = "ptrace";

	public DebugChecker() {
		super("debug");
	}

	@Override
	public final void run() {
		new Thread() {
			@Override
			public void run() {
				// The loop ends only after a successful report. An interrupt during sleep is
				// caught and printed, so it does not stop the thread.
				while (true) {
					if (DebugDetector.getInstance().isDebuggerAttached()) {
						try {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("type", detectionType);
							JSONObject msg = ServerClient.getInstance().buildMessage("debug", jsonObject);
							report(new CheckResult(getName(),msg.toString()), DebugChecker.this);
							break;
						} catch (Exception e) {
							
						}
					}
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}

	@Override
	public final void deliver(Object result) {
		if(result instanceof byte[]){
			new StringBuilder("Result:").append(new String((byte[]) result));
		}else{
			new StringBuilder("Result:").append(result);
		}
	}
}
