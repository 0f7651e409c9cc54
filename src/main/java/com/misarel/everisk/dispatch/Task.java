package com.misarel.everisk.dispatch;

import com.misarel.everisk.util.ResultCallback;

public abstract class Task implements Comparable {

	private ResultCallback listener = null;
	private int priority;

	public abstract String getKey();

	@Override
	public int compareTo(Object o) {
		Task other = (Task) o;
		// Smaller priority values come first in TaskWorker's queue; equal values have no set
		// order.
		return priority - other.priority;
	}

	public final ResultCallback getListener() {
		return listener;
	}

	public final void setListener(ResultCallback listener) {
		this.listener = listener;
	}
}
