package com.misarel.everisk;

import com.misarel.everisk.util.CoreBridge;

import java.util.List;

public final class ServerConfig {

	/**
	 * The first business URL, or null when the core gives none.
	 */
	public static String getServerUrl() {
		List<String> urls = CoreBridge.getBusinessUrls();
		return (urls == null || urls.isEmpty()) ? null : urls.get(0);
	}
}
