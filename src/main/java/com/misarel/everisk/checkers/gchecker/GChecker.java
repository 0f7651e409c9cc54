package com.misarel.everisk.checkers.gchecker;

import com.misarel.everisk.checkers.OneTimeChecker;

/**
 * The "gchecker" checker; nothing in the project describes its check, so it checks nothing.
 */
public class GChecker extends OneTimeChecker {

	public GChecker() {
		super("gchecker");
	}

	@Override
	public final void run() {
	}
}
