package com.misarel.everisk.upload;

import com.misarel.everisk.Agent;
import com.misarel.everisk.checkers.CheckResult;
import com.misarel.everisk.dispatch.Message;
import com.misarel.everisk.dispatch.Task;
import com.misarel.everisk.handler.DefaultResultHandler;
import com.misarel.everisk.handler.ResultHandler;
import com.misarel.everisk.util.CommonUtils;

/**
 * Receiver for "upload". It sets no static receiverName, only the instance data.
 */
public final class UploadReceiver extends Message {

    private final ResultHandler encoder = new DefaultResultHandler();

    public UploadReceiver() {
        this.name = "/everisk/api/v4/receiver/upload";
        try {
            this.data = "upload";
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
        boolean handled = true;
        // The task is stored before the try, so it stays recorded even if a later check throws.
        this.task = task;
        try {
            // While offline, the content goes to the app's listeners before the task is dropped. The
            // cast requires a CheckResult; any other task throws into the catch.
            if (CommonUtils.isOffline()) {
                CommonUtils.enqueueMessage(((CheckResult) task).getContent());
            }
            // This must come after the save, because from here on an offline task is null.
            if (!Agent.isEnabled() || CommonUtils.isOffline()) {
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
        return encoder.setAlias(this, str);
    }
}
