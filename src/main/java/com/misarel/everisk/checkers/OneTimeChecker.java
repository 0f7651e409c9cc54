/*
 * Base for run-once checkers; the constructor sets the name and the shared one-time config.
 */
package com.misarel.everisk.checkers;

/**
 * One-time checker.
 */
public abstract class OneTimeChecker extends BaseChecker {
	public OneTimeChecker(String name) {
		this.name = name;
		this.config = BaseChecker.loadConfig(this.name, 0);
	}
}
