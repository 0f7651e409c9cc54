package com.misarel.everisk;

import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.CoreBridge;

import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a checker's data in the envelope that the server, the status page and the app's listeners
 * read.
 */
public final class ServerClient {
	private static ServerClient instance = new ServerClient();
	private final AtomicLong msgId = new AtomicLong();

	public static ServerClient getInstance() {
		return instance;
	}

	/**
	 * The message of the given type around data; msg_id rises with each message.
	 */
	public JSONObject buildMessage(String type, JSONObject data) {
		JSONObject msg = new JSONObject();
		try {
			msg.put("protol_type", type);
			msg.put("msg_id", msgId.incrementAndGet());
			msg.put("start_id", CommonUtils.nextStartId());
			msg.put("udid", CommonUtils.getUdid());
			msg.put("agent_id", CoreBridge.getAgentId());
			msg.put("version", CoreBridge.getVersion());
			msg.put("data", data);
		} catch (JSONException e) {
			new StringBuilder("ServerClient.buildMessage JSONException ").append(e.toString());
		}
		return msg;
	}
}
