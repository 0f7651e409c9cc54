package com.misarel.everisk.dispatch;

import com.misarel.everisk.util.Config;
import com.misarel.everisk.util.LogPrinter;

import java.util.concurrent.PriorityBlockingQueue;

public final class TaskWorker extends Thread {
	
	/**
	 * Tasks come out in Task.compareTo order, so smaller priority values are taken first.
	 */
	private PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<Task>();
	private MessageRegistry registry;
	
	public TaskWorker(MessageRegistry registry){
		this.registry = registry;
	}

	public final void enqueue(Task task){
		queue.offer(task);
	}
	
	@Override
	public final void run(){
		while ( true ) {
			Task task = null;
			try {
				task = queue.take();
				LogPrinter.print(Config.DISPATCHING);
				// A task whose key has no registered handler is dropped, and the loop goes on.
				Message handler = registry.lookup(task.getKey());
				if (handler != null)
					handler.handle(task);
			} catch (InterruptedException ex) {
                // The interrupt flag is set again before the loop ends, so the thread still shows
                // as interrupted.
                Thread.currentThread().interrupt();
				break;
			} 
		}
	}
}
