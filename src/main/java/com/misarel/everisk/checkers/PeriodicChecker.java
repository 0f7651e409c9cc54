/*
 * Base for repeating checkers; the constructor sets name and period, then loads a config that
 * defaults to that period.
 */
package com.misarel.everisk.checkers;

/**
 * Periodic checker.
 */
public abstract class PeriodicChecker extends BaseChecker {

	protected int period = 5;

	public PeriodicChecker(String name, int period) {
		this.name = name;
		this.period = period;
		this.config = BaseChecker.loadConfig(this.name, this.period);
	}
}
