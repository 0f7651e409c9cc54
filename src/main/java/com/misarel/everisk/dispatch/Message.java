package com.misarel.everisk.dispatch;

public abstract class Message implements Encoder {

	public String name;
	public String data;
	public Task task;

	public abstract String getName();

	/**
	 * TaskWorker calls this for tasks whose key matches this handler's getName().
	 */
	public abstract boolean handle(Task task);
}
