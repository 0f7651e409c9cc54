package com.misarel.everisk.checkers.accelerate;

import com.misarel.everisk.checkers.OneTimeChecker;

/**
 * The "accelerate" checker; nothing in the project describes its check, so it checks nothing.
 */
public class AccelerateChecker extends OneTimeChecker {

	public AccelerateChecker() {
		super("accelerate");
	}

	@Override
	public final void run() {
	}
}
