package com.misarel.everisk.checkers.riskapp.scan;

import android.content.Context;
import android.content.pm.PackageManager;

import com.misarel.everisk.Agent;

/**
 * Tells whether a package is installed, as the app's PackageManager knows it.
 */
public final class RiskApp {
	private RiskApp() {
	}

	/**
	 * False when there is no context or PackageManager, or the package is unknown.
	 */
	public static boolean isPkgInstalled(String pkg) {
		if (pkg == null || pkg.length() == 0)
			return false;
		try {
			Context context = Agent.getContext();
			if (context == null)
				return false;
			PackageManager pm = context.getPackageManager();
			if (pm == null)
				return false;
			pm.getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		} catch (Exception e) {
			new StringBuilder("RiskApp.isPkgInstalled Exception ").append(e.toString());
			return false;
		}
	}
}
