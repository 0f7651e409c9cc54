package com.misarel.everisk.util;

public final class SystemUtils {

    /**
     * Reloads the cached system properties.
     */
    public static void refresh() {
        CommonUtils.loadSystemProps();
    }
}
