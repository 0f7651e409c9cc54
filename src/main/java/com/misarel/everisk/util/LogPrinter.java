package com.misarel.everisk.util;

import android.util.Log;

public final class LogPrinter {

    /**
     * Concatenation turns null into "null", so a null message prints instead of throwing.
     */
    public static void print(Object msg) {
        printChunked(msg + "");
    }

    // Log lines are limited in length, so the message is written in 1000-character pieces.
    private static int printChunked(String message) {
        int rest = message.length();
        int offset = 0;
        int call = 0;
        for (; offset < rest; offset += 1000) {
            // Example: 2500 characters print as 0–1000, 1000–2000 and 2000–2500. An empty message
            // prints nothing and returns 0.
            int end = (offset + 1000 < rest) ? (offset + 1000) : rest;
            call = Log.println(Log.INFO, "Controller ", message.substring(offset, end));
        }
        return call;
    }
}
