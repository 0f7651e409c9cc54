package com.misarel.everisk.download;

import com.misarel.everisk.Agent;
import com.misarel.everisk.dispatch.Message;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.handler.DefaultResultHandler;
import com.misarel.everisk.handler.ResultHandler;
import com.misarel.everisk.util.CommonUtils;

/**
 * Receiver registered under the name "download". A task reaches CommonUtils.sendCheckResult only while the
 * agent is enabled and not offline.
 */
public final class DownloadReceiver extends Message {

    public static String receiverName = "";
    private final ResultHandler encoder = new DefaultResultHandler();

    /**
     * Every construction overwrites the static receiverName, so the last instance built decides
     * its value.
     */
    public DownloadReceiver() {
        this.name = "/everisk/api/v4/receiver/download";
        receiverName = "download";
        this.data = receiverName;
        try {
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
        // Starts as true. An exception from the checks or from CommonUtils.sendCheckResult is swallowed and
        // makes it false.
        boolean handled = true;
        try {
            this.task = task;
            // A null task, a disabled agent or the offline mode each return false without calling
            // CommonUtils.sendCheckResult.
            if (!(Agent.isEnabled() && !CommonUtils.isOffline()) || task == null) {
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
        // Each receiver uses a different ResultHandler method: setValue here, setLabel for
        // keepalive and setAlias for upload.
        return encoder.setValue(this, str);
    }
}
