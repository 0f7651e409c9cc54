package com.misarel.everisk.checkers;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.dispatch.TaskWorker;
import com.misarel.everisk.util.ResultCallback;

import org.json.JSONObject;

/**
 * This is the base class of all checkers. Each checker should extends this, and
 * implements its corresponding methods.
 */
public abstract class BaseChecker {
	protected String name;
	protected CheckConfig config;

	/**
	 * Get this checker's name, this mainly used for configuration management.
	 */
	public String getName() {
		return name;
	}

	/**
	 * This method will be called before run, in order to do some initial work.
	 */
	public void beforeRun() {
	}

	public abstract void run();

	/**
	 * Resets the checker; subclasses may scan the phone again here.
	 */
	public void onReset() {
	}

	/**
	 * Get checker's configuration.
	 */
	public final CheckConfig getConfig() {
		return config;
	}

	/**
	 * Queues a check result for upload.
	 * 
	 * @param result Check result.
	 * @param resultCallback Optional callback to receive report result.
	 */
	protected static void report(CheckResult result, ResultCallback resultCallback) {
		TaskWorker scheduler = Agent.getInstance().getScheduler();
		//不需要回调时,可直接传递null
		if (result.getListener() == null && resultCallback != null)
			result.setListener(resultCallback);
		scheduler.enqueue(result);
	}

	/**
	 * Load configuration for specified checker; if any error occurs, using
	 * default value.
	 * 
	 * @param name checker name.
	 * @param defaultPeriod default period, 0 means a one-time check.
	 */
	protected static CheckConfig loadConfig(String name, int defaultPeriod) {
		if (defaultPeriod == 0) {
			return CheckConfig.oneTime();
		} else {
			JSONObject configObj = null;
			try {
				configObj = ConfigLoader.load(name);
			} catch (Exception e) {
				// fall back to the default period
			}

			int period = defaultPeriod;
			try {
				if (null != configObj && configObj.has("period")) {
					period = configObj.getInt("period");
					if (period <= 0) {
						period = defaultPeriod;
					}
				}

				return CheckConfig.periodic(period);
			} catch (Exception e) {
			}
		}
		return CheckConfig.periodic(defaultPeriod);
	}
}
