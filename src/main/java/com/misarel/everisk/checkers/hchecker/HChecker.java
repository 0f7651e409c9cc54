package com.misarel.everisk.checkers.hchecker;

import com.misarel.everisk.checkers.OneTimeChecker;

/**
 * The "hchecker" checker; nothing in the project describes its check, so it checks nothing.
 */
public class HChecker extends OneTimeChecker {

	public HChecker() {
		super("hchecker");
	}

	@Override
	public final void run() {
	}
}
