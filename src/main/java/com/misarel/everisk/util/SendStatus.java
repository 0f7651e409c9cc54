package com.misarel.everisk.util;

/**
 * Outcome of one post to a business URL, as LogPrinter prints it.
 */
public enum SendStatus {
    SENT, FAILED
}
