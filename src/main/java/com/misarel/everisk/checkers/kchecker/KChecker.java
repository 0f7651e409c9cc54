package com.misarel.everisk.checkers.kchecker;

import com.misarel.everisk.checkers.OneTimeChecker;

/**
 * The "kchecker" checker; nothing in the project describes its check, so it checks nothing.
 */
public class KChecker extends OneTimeChecker {

	public KChecker() {
		super("kchecker");
	}

	@Override
	public final void run() {
	}
}
