package com.misarel.everisk.checkers.config;

import com.misarel.everisk.ServerClient;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.checkers.OneTimeChecker;
import com.misarel.everisk.download.DownloadReceiver;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the agent's configuration, caches it, and answers each checker's part of it:
 * rootConfig.checker.&lt;name&gt; for a checker, rootConfig.&lt;name&gt; for the rest.
 */
public class ConfigLoader extends OneTimeChecker implements ResultCallback {
	public static volatile JSONObject rootConfig = null;
	private static volatile boolean loaded = false;

	public ConfigLoader() {
		super("config");
	}

	@Override
	public final void run() {
		try {
			JSONObject data = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			jsonArray.put("config");
			data.put("type", jsonArray);
			JSONObject msg = ServerClient.getInstance().buildMessage("download", data);

			CheckResult request = new CheckResult(getName(), msg.toString());
			request.setListener(this);
			new DownloadReceiver().handle(request);
		} catch (Exception e) {
		}
	}

	@Override
	public final void deliver(Object result) {
		try {
			if (result instanceof byte[]) {
				JSONObject data = new JSONObject(new String((byte[]) result));
				if (data.has("config")) {
					rootConfig = data.getJSONObject("config");
					loaded = true;
					CacheStore.putJson("K_CONFIG", rootConfig);
				}
			}
		} catch (Exception e) {
			new StringBuilder("ConfigLoader deliver Exception ").append(e.toString());
		}
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/**
	 * Takes the cached configuration, if there is one.
	 */
	public static void reload() {
		JSONObject cached = CacheStore.getJson("K_CONFIG");
		if (cached != null) {
			rootConfig = cached;
		}
	}

	public static JSONObject load(String name) {
		JSONObject checkers = getSubConfig("checker");
		return checkers == null ? null : checkers.optJSONObject(name);
	}

	public static JSONObject getSubConfig(String name) {
		JSONObject config = rootConfig;
		return config == null ? null : config.optJSONObject(name);
	}
}
