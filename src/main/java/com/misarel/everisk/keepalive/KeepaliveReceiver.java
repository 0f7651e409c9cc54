/*
 * Handles the keepalive receiver. The constructor sets its request path and name. handle passes a
 * task to CommonUtils.sendCheckResult and reports whether it was sent. The digest and encrypt
 * overloads delegate to CommonUtils and the DefaultResultHandler. handle never consults
 * Agent.isEnabled, so only offline mode, a null task or an exception stop a send.
 */
package com.misarel.everisk.keepalive;

import com.misarel.everisk.dispatch.Message;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.handler.DefaultResultHandler;
import com.misarel.everisk.handler.ResultHandler;
import com.misarel.everisk.util.CommonUtils;

public final class KeepaliveReceiver extends Message {

    /**
     * Static, so each construction overwrites it with "keepalive"; getName reads the per-instance
     * copy held in data.
     */
    public static String receiverName = "";
    private final ResultHandler encoder = new DefaultResultHandler();

    public KeepaliveReceiver() {
        try {
            this.name = "/everisk/api/v4/receiver/keepalive";
            receiverName = "keepalive";
            this.data = receiverName;
            StringBuilder b = new StringBuilder();
            b.append("init");
            b.append(this.data);
            b.append(" ok");
        } catch (Exception e) {
        }
    }

    @Override
    public final String getName() {
        return this.data;
    }

    @Override
    public final boolean handle(Task task) {
        // Starts as true, and an exception thrown below is swallowed and makes it false.
        boolean handled = true;
        try {
            // Stored before the offline check, so this.task keeps the original task even when the
            // local variable is cleared below.
            this.task = task;
            // Offline mode is folded into the null-task path, so both return false.
            if (CommonUtils.isOffline()) {
                task = null;
            }
            if (task == null) {
                handled = false;
            } else if (!CommonUtils.sendCheckResult(this, task)) {
                handled = false;
            }
        } catch (Exception e) {
            handled = false;
        }
        return handled;
    }

    @Override
    public final String digest(String str) {
        return CommonUtils.encodePayload(this, str);
    }

    @Override
    public final String digest(byte[] bytes) {
        return CommonUtils.decodeResponse(bytes);
    }

    @Override
    public final String encrypt(String str) {
        return encoder.setLabel(this, str);
    }
}
