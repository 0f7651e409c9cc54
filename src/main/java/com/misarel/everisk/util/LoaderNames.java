package com.misarel.everisk.util;

/**
 * Names of the core's classes that the plug-in looks up by name.
 */
public final class LoaderNames {
    /**
     * The core's activity that shows an alert; AlertSender starts it with the alertActionKey extra.
     */
    public static final String ENTRY_CLASS = "com.misarel.everisk.core.AlertActivity";
}
