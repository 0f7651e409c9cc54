package com.misarel.everisk.checkers.riskapp.scan;

import com.misarel.everisk.Agent;

/**
 * Tells whether a package is installed, as the app's PackageManager knows it.
 */
public final class RiskApp {
	private RiskApp() {
	}

	/**
	 * False when the package is unknown or the lookup fails.
	 */
	public static boolean isPkgInstalled(String pkg) {
		try {
			Agent.getContext().getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
