package com.misarel.everisk.util;

/**
 * The lines LogPrinter prints at the agent's milestones.
 */
public final class Config {
    public static final String CHECK_ENABLED = "everisk: all checkers enabled";
    public static final String CHECK_DISABLED = "everisk: checkers disabled, keepalive only";
    public static final String CHECKS_SCHEDULED = "everisk: checkers scheduled";
    public static final String DISPATCHING = "everisk: dispatching task";
}
