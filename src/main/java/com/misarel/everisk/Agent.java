/*
 * Sets up the monitoring agent: init loads an optional native library, decides whether license
 * checks are skipped, and on its first call builds a singleton. That singleton wires upload,
 * download and keepalive receivers into a started task worker, then turns the checkers on or off
 * based on process and license. The static accessors read or write the singleton's fields, so they
 * need init to have run first. requestStates records which checks asked the server, and
 * finishRequests resets those checkers.
 */
package com.misarel.everisk;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.misarel.everisk.checkers.BaseChecker;
import com.misarel.everisk.checkers.CheckerManager;
import com.misarel.everisk.checkers.gyroscope.sensor.GyroscopeSensorListener;
import com.misarel.everisk.dispatch.MessageRegistry;
import com.misarel.everisk.dispatch.TaskWorker;
import com.misarel.everisk.download.DownloadReceiver;
import com.misarel.everisk.keepalive.KeepaliveReceiver;
import com.misarel.everisk.upload.UploadReceiver;
import com.misarel.everisk.license.LicenseChecker;
import com.misarel.everisk.util.CoreBridge;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.Config;
import com.misarel.everisk.util.LogPrinter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Agent
{
	/**
	 * Only the requested value is ever written here (by markRequested) and read (by
	 * finishRequests).
	 */
	public enum ServerRequestState
	{
		not_request, requested, responded
	};

	public static final class Marker
	{
	}

	/**
	 * A fresh Marker is made on every init call, but only the first call's one is stored.
	 */
	private Marker marker;
	private TaskHolder taskHolder;

	private static Agent instance;

	private Context appContext;
	private TaskWorker scheduler = null;

	private boolean enabled = true;
	/**
	 * Keyed by checker name, as used by CheckerManager.getChecker in finishRequests.
	 */
	private HashMap<String, ServerRequestState> requestStates = new HashMap<String, ServerRequestState>();
	private long timestamp = 0;

	private CheckerManager checkerManager;

	public static void init(Context context, String soPath) {
		new StringBuilder("init start..... libpath:[").append(soPath).append("].");

		// riskl标记为真时跳过license同步与校验
		File f = new File("/data/local/tmp/riskl");
		// A loader stub, when present, decides the flag and the file on disk is not consulted.
		if (CoreBridge.hasLoaderStub()) {
			LicenseChecker.syncing = CoreBridge.evaluate("riskl");
		} else if (f.exists()) {
			LicenseChecker.syncing = true;
		} else {
			LicenseChecker.syncing = false;
		}

		// An empty or null path skips System.load, so the native library must then be loaded by
		// other means.
		if (!TextUtils.isEmpty(soPath)) {
			System.load(soPath);
		}
		Marker marker = new Marker();

		// Later init calls only repeat the library load and the flag update; their context
		// argument is ignored.
		if (instance == null) {
			instance = new Agent();
			instance.appContext = context.getApplicationContext();
			instance.marker = marker;

			MessageRegistry registry = new MessageRegistry();
			registry.register(new UploadReceiver());
			registry.register(new DownloadReceiver());
			registry.register(new KeepaliveReceiver());

			instance.scheduler = new TaskWorker(registry);
			instance.scheduler.start();

			LicenseChecker licenseChecker = LicenseChecker.getInstance();

			CheckerManager checkerManager = CheckerManager.getInstance();
			instance.checkerManager = checkerManager;

			// 只在主进程内开启检测
			boolean notRunningInSubProc = isMainProcess() && !getProcessName(instance.appContext, android.os.Process.myPid()).contains(":");
			// Checks run only in the main process and only if the device is offline, syncing is
			// set, or checkLicense passes. When syncing is true the ternary yields true without
			// calling checkLicense, so no network or cache lookup happens.
			if (notRunningInSubProc && (CommonUtils.isOffline() || (LicenseChecker.syncing ? LicenseChecker.syncing : licenseChecker.checkLicense()))) {
				LogPrinter.print(Config.CHECK_ENABLED);
				checkerManager.runChecks(true);
			} else {
				LogPrinter.print(Config.CHECK_DISABLED);
				checkerManager.runChecks(false);
			}
			instance.taskHolder = new TaskHolder();

			instance.enabled = true;
		}

		// Reached on every init call, not only the first.
		GyroscopeSensorListener.getInstance();
	}

	public final TaskWorker getScheduler() {
		return scheduler;
	}

	public static Agent getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.appContext;
	}

	/**
	 * 是否使能
	 * 
	 * @param enabled
	 */
	public static boolean setEnabled(boolean enabled) {
		instance.enabled = enabled;
		return instance.enabled;
	}

	public static boolean isEnabled() {
		return instance.enabled;
	}

	/**
	 * Synchronized on the class, so concurrent markers do not race on the HashMap insert.
	 */
	public static synchronized void markRequested(String checkName) {
		instance.requestStates.put(checkName, ServerRequestState.requested);
	}

	public static void setTimestamp(long timestamp) {
		instance.timestamp = timestamp;
	}

	/**
	 * Only entries still marked requested trigger a reset. A name with no registered checker
	 * returns null and is skipped.
	 */
	public static void finishRequests() {
		for (Map.Entry<String, ServerRequestState> entry : instance.requestStates.entrySet()) {
			String checkName = entry.getKey();

			if (entry.getValue() == ServerRequestState.requested) {

				BaseChecker checker = CheckerManager.getInstance().getChecker(checkName);

				if (checker != null) {
					checker.onReset();
				}
			}
		}
	}

	/**
	 * 获取进程名称
	 * 
	 * @param cxt
	 * @param pid
	 */
	public synchronized static String getProcessName(Context cxt, int pid) {
		// Scans the running app processes for a matching pid. It returns "" when none matches or
		// the lookup throws, and "" contains no colon, so callers treat that case as the main
		// process.
		try {
			ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
				try {
					if (procInfo.pid == pid) {
						new StringBuilder("processName: ").append(procInfo.processName);
						return procInfo.processName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	private static boolean isMainProcess() {
		boolean ret = true;
		try {
			// Secondary processes carry a colon suffix in /proc/<pid>/cmdline, e.g. "pkg:push".
			// Null output or any exception leaves ret true.
			String cmd = "cat /proc/" + android.os.Process.myPid() + "/cmdline";
			String cmdRet = CommonUtils.execCommand(cmd);
			if (cmdRet != null) {
				ret = !cmdRet.trim().contains(":");
			}
		} catch (Exception e) {
		}
		return ret;
	}
}
