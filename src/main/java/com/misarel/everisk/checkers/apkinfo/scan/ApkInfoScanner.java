/*
 * Tracks user-installed apps across runs and queues records of installs, changes and uninstalls
 * for upload. scanInstalledApps compares a fresh package scan with the list saved under
 * K_APP_LIST, adding records to newApps and uninstalledApps. getPendingApkMsgs drains both queues,
 * together with uninstall records saved under K_FAILED_MSG_APK after a failed send. onSendFinished
 * takes the server reply, flags entries in cachedAppList as sent or unsent and saves the list
 * again. These three methods share the queues and cachedAppList, and all of them lock the
 * singleton instance.
 */
package com.misarel.everisk.checkers.apkinfo.scan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.misarel.everisk.checkers.riskapp.scan.RiskApp;
import com.misarel.everisk.util.CacheStore;
import com.misarel.everisk.util.CommonUtils;
import com.misarel.everisk.util.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApkInfoScanner {
	/**
	 * Maps package name to {self_md5, pkg_name, app_info} from the last scan; null until a list is
	 * stored or scanned. Read in the constructor, replaced by each scan and flagged by
	 * onSendFinished.
	 */
	private static JSONObject cachedAppList = null; // 本地保存的安装应用信息
	/**
	 * Created eagerly, so the saved list is read when the class is first used.
	 */
	private static ApkInfoScanner instance = new ApkInfoScanner();
	/**
	 * Chooses the source of install and update times in buildAppInfo.
	 */
	public static int sdkVersion = Build.VERSION.SDK_INT;
	/**
	 * Requested permissions per scanned package; entries are only added or overwritten, and an
	 * empty list stands for permissions that could not be read.
	 */
	private HashMap<String, List<String>> permissionMap = new HashMap<String, List<String>>();
	/**
	 * Records accumulate across scans until getPendingApkMsgs drains both queues.
	 */
	private JSONArray newApps = new JSONArray(); // 新安装的Apk信息
	private JSONArray uninstalledApps = new JSONArray(); // 卸载的Apk信息

	public static ApkInfoScanner getInstance() {
		return instance;
	}

	/**
	 * 初始化时读取本地保存的安装应用信息
	 */
	private ApkInfoScanner() {
		cachedAppList = CacheStore.getJson("K_APP_LIST");
	}

	/**
	 * 扫描并得到安装的Apk信息
	 */
	public synchronized JSONObject scanInstalledApps(Context context) {
		try {
			if (null != cachedAppList) {
				new StringBuilder("ScanApkInfo cache apk info length -> [").append(cachedAppList.length())
						.append("] data = ").append(cachedAppList.toString());
			}

			// 扫描当前安装的APK
			JSONObject installedApps = new JSONObject();
			// Without a package manager the previous list is returned and neither queue changes.
			PackageManager pm = context.getPackageManager();
			if (null == pm)
				return cachedAppList;

			String pkgName = null;
			// Only packageName and flags are used from this list; buildAppInfo queries each
			// package again.
			List<PackageInfo> pkgInfoList = pm.getInstalledPackages(
					PackageManager.GET_SIGNATURES);
			int iFlag = 0;
			for (PackageInfo pkgInfo : pkgInfoList) {
				pkgName = pkgInfo.packageName;
				iFlag = pkgInfo.applicationInfo.flags;
				// 应用不是系统应用
				if (0 == (iFlag & ApplicationInfo.FLAG_SYSTEM)
						&& 0 == (iFlag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
					// A null result leaves the package out of installedApps, so if it was cached,
					// findUninstalled double-checks it as possibly removed.
					JSONObject scannedApp = buildAppInfo(pkgName, context);
					if (null != scannedApp) {
						JSONObject appInfo = new JSONObject();
						// self_md5 repeats md5 at the top level, where isNewOrChanged compares it.
						appInfo.put("self_md5", scannedApp.getString("md5"));
						appInfo.put("pkg_name", scannedApp.getString("pkg_name"));
						appInfo.put("app_info", scannedApp);
						installedApps.put(pkgName, appInfo);
					}
				}
			}

			Iterator<String> keys = installedApps.keys();
			JSONObject currentJs = null;
			JSONObject appInfoJs = null;
			while (keys.hasNext()) {
				// 添加当前扫描的安装APK到扫描List
				try {
					pkgName = keys.next();
					currentJs = installedApps.getJSONObject(pkgName);
					appInfoJs = currentJs.getJSONObject("app_info");

					// app_info is the same object stored in installedApps, so the saved list
					// carries type install as well as the queued record.
					appInfoJs.put("type", "install");

					// Example: a cached ver_name of 1.0 and a scanned 1.1 queues the app; the same
					// version and md5 with no unsent flag queues nothing; a package missing from
					// the cache is queued as new.
					if (cachedAppList != null && cachedAppList.has(pkgName)) {
						if (isNewOrChanged(cachedAppList.getJSONObject(pkgName), currentJs)) {
							newApps.put(appInfoJs);
						}
					} else {
						newApps.put(appInfoJs);
					}
				} catch (Exception e) {
					new StringBuilder("ScanApkInfo.scanInsApkInfo check install or uninstall apk info Exception ")
							.append(e.toString());
				}
			}

			// Uninstall detection needs a previous list. findUninstalled may copy still-installed
			// packages back into installedApps, so they stay in the saved list. Its records join
			// those that earlier scans queued and getPendingApkMsgs has not drained yet.
			if (null != cachedAppList) {
				JSONArray found = findUninstalled(cachedAppList, installedApps);
				for (int i = 0; i < found.length(); i++) {
					uninstalledApps.put(found.get(i));
				}
			}


			// The new list holds this scan's apps plus any that findUninstalled copied back;
			// cached info_has_send flags are carried over only on those copies.
			cachedAppList = installedApps;
			// Saved only when a queue holds something, which can include records from earlier
			// scans that were not yet drained.
			if (newApps.length() + uninstalledApps.length() > 0) {
				CacheStore.putJson("K_APP_LIST", cachedAppList);
			}
		} catch (JSONException e) {
			new StringBuilder("ScanApkInfo.scanInsApkInfo JSONException ").append(e.toString());
		} catch (Exception e) {
			new StringBuilder("ScanApkInfo.scanInsApkInfo Exception ").append(e.toString());
		}

		// The previous list comes back if an exception occurs before the replacement.
		return cachedAppList;
	}

	/**
	 * 得到待发送的Apk信息
	 */
	public synchronized JSONArray getPendingApkMsgs() {
		JSONArray apkArray = null;
		try {
			// Order is new or changed apps, then uninstalls, then uninstall records saved after a
			// failed send; each queue is reset after copying, so a record is returned once.
			apkArray = new JSONArray();
			if (newApps.length() > 0) {
				for (int i = 0; i < newApps.length(); i++) {
					apkArray.put(newApps.get(i));
				}
				newApps = new JSONArray();
			}

			if (uninstalledApps.length() > 0) {
				for (int i = 0; i < uninstalledApps.length(); i++) {
					apkArray.put(uninstalledApps.get(i));
				}
				uninstalledApps = new JSONArray();
			}

			JSONObject oldJs = CacheStore.getJson("K_FAILED_MSG_APK");
			if (oldJs != null && oldJs.length() > 0) {
				int jsonLen = oldJs.getJSONArray("failApkMsg").length();
				if (oldJs.has("failApkMsg") && jsonLen > 0) {
					for (int i = 0; i < jsonLen; i++) {
						apkArray.put(oldJs.getJSONArray("failApkMsg").get(i));
					}
					// The saved failures are removed once merged; only onSendFinished's failure
					// branch stores them again.
					CacheStore.remove("K_FAILED_MSG_APK");
				}
			}
		} catch (JSONException e) {
			new StringBuilder("ScanApkInfo.getApkInfoMsg JSONException ").append(e.toString());
		} catch (Exception e) {
			new StringBuilder("ScanApkInfo.getApkInfoMsg Exception ").append(e.toString());
		}

		return apkArray;
	}

	/**
	 * 判断是否新安装应用
	 *
	 *  Upload if any of conditions below matches:
	 * 
	 *  1) Cached and current version names differ.
	 *  2) Current file MD5 and cached MD5 are not same.
	 *  3) info_has_send flag exists and its value is not 1.
	 */
	private static boolean isNewOrChanged(JSONObject configJn, JSONObject currentJn) {
		try {
			if (currentJn.has("app_info") && configJn.has("app_info")) {
				JSONObject cacheAppJs = configJn.getJSONObject("app_info");
				JSONObject newAppJs = currentJn.getJSONObject("app_info");
				if (cacheAppJs != null && newAppJs != null && cacheAppJs.has("ver_name")
						&& newAppJs.has("ver_name")) {
					if (!cacheAppJs.getString("ver_name").equals(newAppJs.getString("ver_name"))) {
						return true;
					}
				}
			}

			// Parsed as a || (b && c): a changed md5 queues the app, and so does a cached
			// info_has_send other than 1; with equal md5 and no flag the result is false.
			return !currentJn.getString("self_md5")
					.equals(configJn.getString("self_md5"))
					|| configJn.has("info_has_send")
					&& configJn.getInt("info_has_send") != 1;
		} catch (JSONException e) {
			new StringBuilder("ScanApkInfo.checkIsNewInsAppInfo JSONException ").append(e.toString());
		} catch (Exception e) {
			new StringBuilder("ScanApkInfo.checkIsNewInsAppInfo Exception ").append(e.toString());
		}

		// Any parse error, such as a missing self_md5, counts as unchanged.
		return false;
	}

	/**
	 * 得到卸载的APK信息
	 */
	private static JSONArray findUninstalled(JSONObject cacheApps, JSONObject installedApps) {
		// Returns the cached apps that are absent from this scan and confirmed gone by both
		// RiskApp.isPkgInstalled and the pm listing, each with type set to uninstall. Apps that
		// are still found are copied into the caller's installedApps.
		String pkgKey = "";
		JSONObject appInfo;
		JSONArray uninstalled = new JSONArray();
		Set<String> cachedKeys = new HashSet<String>();
		Set<String> installedKeys = new HashSet<String>();
		try {
			Iterator<String> keys = cacheApps.keys();
			while (keys.hasNext()) {
				pkgKey = keys.next();
				cachedKeys.add(pkgKey);
			}

			keys = installedApps.keys();
			while (keys.hasNext()) {
				pkgKey = keys.next();
				installedKeys.add(pkgKey);
			}

			new StringBuilder("ScanApkInfo.getUnInstallAppInfo cacheInfo length = ").append(cacheApps.length())
					.append(" newScanInfo length = ").append(installedApps.length());

			// removeAll is true only if it removed something, so this block runs when the two
			// lists share at least one package; cachedKeys then holds the cached packages this
			// scan lacks. Example: cached {a, b} and scanned {a} leaves {b}.
			if (cachedKeys.removeAll(installedKeys)) {
				StringBuffer pmList = new StringBuffer();
				// The "pm list package" output is fetched once per call and used as a second
				// check. A package counts as listed only on its own "package:" line.
				pmList.append(CommonUtils.execCommand("pm list package"));
				String pkgName = "";
				for (String uninstallApk : cachedKeys) {
					// A missing app_info throws here; the outer catch ends the loop and the
					// records found so far are returned.
					appInfo = cacheApps.getJSONObject(uninstallApk).getJSONObject("app_info");
					if (appInfo != null && appInfo.has("pkg_name")) {
						pkgName = appInfo.getString("pkg_name");
						// 判断是否确实卸载
						if (RiskApp.isPkgInstalled(pkgName)) {
							new StringBuilder().append(pkgName).append(" could be found by RiskApp.isPkgInstalleds()");
							// Copied under its pkg_name with its cached flags, so the package
							// stays in the saved list.
							installedApps.put(pkgName, cacheApps.getJSONObject(uninstallApk));

							continue;
						} else {
							new StringBuilder().append(pkgName).append(" could not be found by RiskApp.isPkgInstalleds()");
							if (Arrays.asList(pmList.toString().split("\\s+")).contains("package:" + pkgName)) {
								new StringBuilder().append(pkgName).append(" could be found by \"pm list package\"");
								installedApps.put(pkgName, cacheApps.getJSONObject(uninstallApk));

								continue;
							} else {
								new StringBuilder().append(pkgName).append(" could not be found by \"pm list package\"");

								// This mutates the cached app_info object, which is also the one
								// queued.
								appInfo.put("type", "uninstall");
								uninstalled.put(appInfo);
							}
						}
					}
				}
				pmList.setLength(0);
			}

			new StringBuilder("ScanApkInfo.getUninstallAppInfo uninstall apk Info = ")
					.append(uninstalled.toString());
		} catch (JSONException e) {
			new StringBuilder("ScanApkInfo.getUnInstallAppInfo JSONException ").append(e.toString());
		} catch (Exception e) {
			new StringBuilder("ScanApkInfo.getUnInstallAppInfo Exception ").append(e.toString());
		}

		return uninstalled;
	}

	/**
	 * 通过包名获取已安装的APK信息
	 *
	 * @param pkg Package name.
	 */
	@SuppressWarnings("static-access")
	private JSONObject buildAppInfo(String pkg, Context context) {
		synchronized (this) {
			JSONObject json = new JSONObject();
			try {
				// Two lookups, one for signatures and one for permissions; if either finds
				// nothing, the package is skipped.
				PackageInfo insPackInfo = getPackageInfoSafe(context, pkg, PackageManager.GET_SIGNATURES);
				if (insPackInfo == null) {
					return null;
				}

				PackageInfo pack = getPackageInfoSafe(context, pkg, PackageManager.GET_PERMISSIONS);
				if (null == pack)
					return null;

				List
<String> permLst = new ArrayList<>();
				try {
					// Arrays.asList throws on a null requestedPermissions array, which leaves the
					// empty list in place.
					permLst = Arrays.asList(pack.requestedPermissions); // may cause exception.
				} catch (Exception e) {
				}
				permissionMap.put(pkg, permLst);

				ApplicationInfo appInfo = insPackInfo.applicationInfo;

				String insAppMd5 = "";
				String insAppCert = "";
				String insAppCertMd5 = "";
				// Only the first signature is read; on any failure the issuer and certificate hash
				// stay empty strings.
				if (insPackInfo.signatures != null) {
					try {
						CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
						byte[] certBytes = insPackInfo.signatures[0].toByteArray();
						ByteArrayInputStream inStream = new ByteArrayInputStream(certBytes);
						X509Certificate cert = (X509Certificate) cerFactory.generateCertificate(inStream);

						insAppCertMd5 = HashUtil.md5LowerHex(cert.getEncoded());
						insAppCert = cert.getIssuerX500Principal().toString();
					} catch (Exception e) {
					}
				}

				String codePath = appInfo.sourceDir;
				insAppMd5 = HashUtil.manifestMd5(codePath);
				// An empty hash from manifestMd5 excludes the package from the scan.
				if (insAppMd5.length() == 0) {
					return null;
				}

				String appName = CommonUtils.getApkName(context, pkg);
				json.put("pkg_name", pkg);
				json.put("app_name", appName);
				// An empty string keeps ver_name present for the comparison in isNewOrChanged.
				if (null != insPackInfo.versionName) {
					json.put("ver_name", insPackInfo.versionName);
				} else {
					json.put("ver_name", "");
				}
				
				json.put("ver_code", insPackInfo.versionCode);
				json.put("md5", insAppMd5);
				json.put("cert_issure", insAppCert);
				json.put("cert_md5", insAppCertMd5);

				// firstInstallTime and lastUpdateTime exist from API 9; older systems use the APK
				// file's modification time for both.
				if (sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
					json.put("install_time", insPackInfo.firstInstallTime);
					json.put("update_time", insPackInfo.lastUpdateTime);
				} else {
					long lastModifiedTime = new File(appInfo.sourceDir).lastModified();
					json.put("install_time", lastModifiedTime);
					json.put("update_time", lastModifiedTime);
				}

			} catch (Exception e) {
				new StringBuilder("ScanApkInfo.getAppInfoByPkg Exception ").append(e.toString());
				return null;
			}

			return json;
		}
	}

	/**
	 * 获取指定包名的PackageInfo
	 *
	 * @param context
	 * @param pkg Package name.
	 * @return PackageInfo
	 */
	private static PackageInfo getPackageInfoSafe(Context context, final String pkg, int options) {
		// Returns null on any failure, including a package removed between the list and this
		// lookup.
		PackageInfo pack = null;
		try {
			pack = context.getPackageManager().getPackageInfo(pkg, options);
		} catch (PackageManager.NameNotFoundException e1) {
			new StringBuilder("ScanApkInfo.getPackInfo NameNotFoundException ").append(e1.toString());
		} catch (RuntimeException e2) {
			new StringBuilder("ScanApkInfo.getPackInfo RuntimeException ").append(e2.toString());
		} catch (Exception e3) {
			new StringBuilder("ScanApkInfo.getPackInfo Exception ").append(e3.toString());
		}
		return pack;
	}

	/**
	 * 服务端返回状态处理
	 */
	public static void onSendFinished(JSONArray apkList, JSONObject respStats) {
		try {

			// deliver calls this only after checking for status 0, so on that path sendOk is true.
			boolean sendOk = false;
			if (respStats.has("status")
					&& respStats.getInt("status") == 0) {
				sendOk = true;
			}

			// Takes the same lock as scanning and draining, so flags are not written while a scan
			// swaps cachedAppList.
			synchronized (instance) {
				JSONObject failedMsg = new JSONObject();
				JSONArray failedUninstalls = new JSONArray();

				String pkgName = "";
				for (int i = 0; i < apkList.length(); i++) {
					JSONObject oneApkInfo = (JSONObject) apkList.get(i);
					pkgName = oneApkInfo.getString("pkg_name");

					// Example: [install a, uninstall b] with status 0 flags a as sent and drops b;
					// with another status, a is flagged 0 and b is saved under K_FAILED_MSG_APK
					// for the next drain.
					if (sendOk) {
						if (oneApkInfo.getString("type")
								.equals("uninstall") == false) {
							// A package that a later scan no longer lists has no entry to flag.
							if (cachedAppList.has(pkgName))
								cachedAppList.getJSONObject(pkgName).put("info_has_send", 1);
							new StringBuilder("ScanApkInfo.afterSend SendOk pkg_name = ").append(pkgName)
									.append("set info_has_send = 1");

							continue;
						}
					} else if (oneApkInfo.getString("type")
							.equals("uninstall") == false) {
						// A flag of 0 makes isNewOrChanged queue the app again on the next scan,
						// since that scan compares against this entry.
						if (cachedAppList.has(pkgName))
							cachedAppList.getJSONObject(pkgName).put("info_has_send", 0);
						new StringBuilder("ScanApkInfo.afterSend SendOk pkg_name = ").append(pkgName)
								.append("set info_has_send = 0");

						continue;
					} else {
						failedUninstalls.put(oneApkInfo);
					}
				}

				if (failedUninstalls.length() > 0) {
					failedMsg.put("failApkMsg", failedUninstalls);
					CacheStore.putJson("K_FAILED_MSG_APK", failedMsg);
				}

				// The list is saved after every reply, even when no entry changed.
				CacheStore.putJson("K_APP_LIST", cachedAppList);
			}
		} catch (JSONException e) {
			new StringBuilder("ScanApkInfo.afterSend JSONException ").append(e.toString());
		} catch (Exception e) {
			new StringBuilder("ScanApkInfo.afterSend Exception ").append(e.toString());
		}
	}
}
