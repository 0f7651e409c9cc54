package com.misarel.everisk.checkers.mchecker;

import com.misarel.everisk.checkers.OneTimeChecker;

/**
 * The "mchecker" checker; nothing in the project describes its check, so it checks nothing.
 */
public class MChecker extends OneTimeChecker {

	public MChecker() {
		super("mchecker");
	}

	@Override
	public final void run() {
	}
}
