/*
 * Holds a checker's schedule: type 0 means run once, type 1 means repeat every period seconds,
 * with the period kept as a decimal string.
 */
package com.misarel.everisk.checkers;

/**
 * Configuration class.
 */
public final class CheckConfig {
	private int type;
	private String period;
	private static CheckConfig instance = null;

	public final int getType() {
		return type;
	}

    public final String getPeriod() {
        return period;
    }

	public static CheckConfig oneTime() {
		// One shared one-time instance, created on first use; its period stays null.
		if (instance == null) {
			instance = new CheckConfig();
			instance.type = 0;
		}

		return instance;
	}

	public static CheckConfig periodic(int period) {
		CheckConfig config = new CheckConfig();
		config.type = 1;
		config.period = String.valueOf(period);
		return config;
	}
}
