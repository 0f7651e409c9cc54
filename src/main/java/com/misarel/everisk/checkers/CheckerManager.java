/*
 * Builds the run's set of checkers, filtered by license and offline state, and schedules them.
 * runChecks runs the config loader synchronously when online and registers the license checker. It
 * then instantiates checkers through createChecker, which decides per name whether registerChecker
 * stores them. Finally it walks the registered checkers in insertion order, using the config
 * stored under each name: one-time checkers go to a single background thread, and periodic ones
 * each get a Timer. The checkers and configs maps are keyed by checker name and persist for the
 * life of the singleton.
 */
package com.misarel.everisk.checkers;

import com.misarel.everisk.checkers.accelerate.AccelerateChecker;
import com.misarel.everisk.checkers.apkinfo.ApkInfoChecker;
import com.misarel.everisk.checkers.config.ConfigLoader;
import com.misarel.everisk.checkers.crash.CrashChecker;
import com.misarel.everisk.checkers.debug.DebugChecker;
import com.misarel.everisk.checkers.devicereuse.DeviceReuseChecker;
import com.misarel.everisk.checkers.devinfo.DevInfoChecker;
import com.misarel.everisk.checkers.emulator.EmulatorChecker;
import com.misarel.everisk.checkers.gchecker.GChecker;
import com.misarel.everisk.checkers.gyroscope.GyroscopeChecker;
import com.misarel.everisk.checkers.hchecker.HChecker;
import com.misarel.everisk.checkers.host.HostFraudChecker;
import com.misarel.everisk.checkers.httpdServer.HttpdServerChecker;
import com.misarel.everisk.checkers.kchecker.KChecker;
import com.misarel.everisk.checkers.keepalive.KeepaliveChecker;
import com.misarel.everisk.checkers.mchecker.MChecker;
import com.misarel.everisk.checkers.position.PositionChecker;
import com.misarel.everisk.checkers.riskapp.RiskAppChecker;
import com.misarel.everisk.checkers.startup.StartupChecker;
import com.misarel.everisk.checkers.udidsync.UdidSyncChecker;
import com.misarel.everisk.checkers.userdata.UserDataChecker;
import com.misarel.everisk.license.LicenseChecker;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.Config;
import com.misarel.everisk.util.LogPrinter;
import com.misarel.everisk.util.SystemUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Management class, this will hold all checks, and its runnable configuration.
 * Then fire checks.
 */
public final class CheckerManager {
	/**
	 * Registration order is kept, and it is the order in which checkers are scheduled.
	 */
	private LinkedHashMap<String, BaseChecker> checkers = new LinkedHashMap<String, BaseChecker>();
	/**
	 * The config recorded at registration, which runChecks uses instead of the checker's own
	 * getConfig().
	 */
	private Map<String, CheckConfig> configs = new HashMap<String, CheckConfig>();
	/**
	 * One thread, so one-time checkers run one after another in the order queued, and a slow one
	 * delays the rest.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private static CheckerManager instance = null;

	/**
	 * Run all checks.
	 *
	 * @param runAll True will run all checks, otherwise just will run essiential
	 * checks.
	 */
	public final void runChecks(boolean runAll) {
		try {
			// ConfigLoader goes through the same license filter, so it is also registered and
			// scheduled in the loop below; null means it was closed or failed to construct.
			BaseChecker configLoader = createChecker(ConfigLoader.class);

			if (null != configLoader && !CommonUtils.isOffline()) {
				// Runs on the caller's thread before any other checker is constructed, so it has
				// run before any constructor calls ConfigLoader.load through loadConfig.
				configLoader.beforeRun();
				configLoader.run();
				if (!ConfigLoader.isLoaded()) {
					ConfigLoader.reload();
				}
			}

			if (!CommonUtils.isOffline()) {

				LicenseChecker licenseChecker = LicenseChecker.getInstance();
				// Registered directly, so createChecker's license filter is not applied to it.
				registerChecker(licenseChecker, licenseChecker.getConfig());
			}
			// Refresh system status.
			SystemUtils.refresh();

			if (runAll) {
				createChecker(DevInfoChecker.class);
				createChecker(StartupChecker.class);
				createChecker(CrashChecker.class);
				createChecker(EmulatorChecker.class);
				createChecker(DebugChecker.class);
				createChecker(UdidSyncChecker.class);
				createChecker(KeepaliveChecker.class);
				createChecker(ApkInfoChecker.class);
				createChecker(DeviceReuseChecker.class);
				createChecker(HostFraudChecker.class);
				createChecker(PositionChecker.class);
				createChecker(AccelerateChecker.class);
				createChecker(GChecker.class);
				createChecker(HChecker.class);
				createChecker(KChecker.class);
				createChecker(UserDataChecker.class);
				createChecker(MChecker.class);
				createChecker(RiskAppChecker.class);
				createChecker(HttpdServerChecker.class);
				createChecker(GyroscopeChecker.class);
			} else {
				// Without runAll only Keepalive is registered, bypassing the license filter and
				// using a fixed 5-second period instead of its loaded config.
				registerChecker(new KeepaliveChecker(), CheckConfig.periodic(5));
			}

			// The maps persist, so calling runChecks again schedules every registered checker
			// again, and each periodic one gets a new Timer.
			for (BaseChecker checker : checkers.values()) {
				CheckConfig config = configs.get(checker.getName());
				try {
					if (null == config) {
						new StringBuilder("check doesn't has valid config: ").append(checker.getName());
						continue;
					}

					// type 0: one-time, type 1: periodic
					if (config.getType() == 0) {
						// One-time checkers get no beforeRun call here.
						executor.execute(new Runnable() {
							public void run() {
								checker.run();
							}
						});
						new StringBuilder("schedule one-time checker: ").append(checker.getName());
					} else if (1 == config.getType()) {
						// getClass().toString() gives "class " plus the full name, so any class
						// whose name contains ConfigChecker skips beforeRun; beforeRun runs on the
						// caller's thread.
						if (!checker.getClass().toString().contains("ConfigChecker")) {
							checker.beforeRun();
						}
						Timer t = new Timer(checker.getName());
						// The first run comes after 5000 ms, then one every period seconds, so
						// "30" gives 30000 ms. A non-numeric period throws and is caught below,
						// which skips the checker; periods above 2147483 overflow the int product.
						t.schedule(new TimerTask() {
							@Override
							public void run() {
								checker.run();
							}
						}, 5000, Integer.parseInt(config.getPeriod()) * 1000);
						new StringBuilder("schedule periodic checker: ").append(checker.getName())
								.append(" period:").append(config.getPeriod());
					}
				} catch (Exception e) {
					// Catching per checker keeps one failure from stopping the scheduling of the
					// rest.
					String.format(Locale.US, "fatal: catch unexpected exception for %s", checker.getConfig());
					e.printStackTrace();
				}
			}

			LogPrinter.print(Config.CHECKS_SCHEDULED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private CheckerManager() {
	}

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized CheckerManager getInstance() {
		if (null == instance) {
			instance = new CheckerManager();
		}
		return instance;
	}

	/**
	 * Instantiates the class through its no-arg constructor and registers it unless disabled.
	 * During license syncing every checker is registered. In offline mode, only those that
	 * CommonUtils.hasLicenseFeature accepts are registered. Otherwise, a license entry of 0 under the
	 * lowercase name closes the checker, and a missing license or entry leaves it enabled. Returns
	 * null when the checker is not registered or construction fails.
	 */
	private BaseChecker createChecker(@SuppressWarnings("rawtypes") Class checkerClass) {
		BaseChecker checker = null;
		try {
			// Needs an accessible no-arg constructor; a failure here is caught and yields null.
			checker = (BaseChecker) checkerClass.newInstance();
			// Lower-cased only for the license lookups; the map key stays the original name.
			String checkerName = checker.getName().toLowerCase();
			if (LicenseChecker.syncing) {
				// 同步过程中不判断权限配置
				return registerChecker(checker, checker.getConfig());
			} else if (CommonUtils.isOffline()) {
				if (CommonUtils.hasLicenseFeature(checkerName)) {
					new StringBuilder("addChecker -- ").append(checkerName).append(" is offline");
					return registerChecker(checker, checker.getConfig());
				} else
					return null;
			}
			if (null != LicenseChecker.cachedLicense && LicenseChecker.cachedLicense.has("license")) {
				JSONObject licenseSwitch = LicenseChecker.cachedLicense.getJSONObject("license");
				if (null != licenseSwitch) {
					// Example: {"license":{"apk_info":0}} drops ApkInfoChecker, while 1 or no
					// entry keeps it; a non-integer entry throws, and the catch drops the checker.
					if (licenseSwitch.has(checkerName) && 0 == licenseSwitch.getInt(checkerName)) {
						new StringBuilder("------ ").append(checkerName).append(": closed");
						return null;
					}
				}
			} else {
				new StringBuilder("addChecker -- ").append(checkerName).append(": ConfigEngine.json == null or do not have license");
			}
			return registerChecker(checker, checker.getConfig());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private BaseChecker registerChecker(BaseChecker checker, CheckConfig config) {
		// A duplicate name replaces the earlier checker and config but keeps its original position
		// in the order.
		checkers.put(checker.getName(), checker);
		configs.put(checker.getName(), config);
		return checker;
	}

	public final BaseChecker getChecker(String checker) {
		// Looks up the exact registered name, not the lower-cased one.
		return checkers.get(checker);
	}
}
