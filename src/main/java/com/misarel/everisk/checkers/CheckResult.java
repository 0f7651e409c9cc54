/*
 * A check result queued as a dispatch task: it carries the checker name and the JSON content to
 * upload, plus the raw response bytes set after sending.
 */
package com.misarel.everisk.checkers;

import com.misarel.everisk.dispatch.Task;

/**
 * This is base class of every check result.
 */
public class CheckResult extends Task {
	private String name;
	private String extra;
	private String checkerName;
	private String content;

	public CheckResult(String checkerName, String content) {
		this.checkerName = checkerName;
		this.content = content;
	}

	public final void setExtra(String ext) {
		this.extra = ext;
	}

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getContent() {
        return content;
    }

	@Override
	public String getKey() {
		// Every result returns this same key, whatever checker produced it.
		return "upload";
	}

	private byte[] responseBytes;

    public final byte[] getResponseBytes() {
        return responseBytes;
    }

    /**
     * Stored as given; getResponseBytes returns null until this is called.
     */
    public void setResponseResult(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }
}
