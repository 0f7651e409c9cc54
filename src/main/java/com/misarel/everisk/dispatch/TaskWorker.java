package com.misarel.everisk.dispatch;

import com.misarel.everisk.util.Config;
import com.misarel.everisk.util.LogPrinter;

import java.util.concurrent.PriorityBlockingQueue;

public final class TaskWorker extends Thread {
	
	/**
	 * Tasks come out in Task.compareTo order, so smaller priority values are taken first.
	 */
	private PriorityBlockingQueue queue = new PriorityBlockingQueue();
	private MessageRegistry dispatcher;
	
	public TaskWorker(MessageRegistry dispatcher){
		this.dispatcher = dispatcher;
	}

	public final void enqueue(Task task){
		queue.offer(task);
	}
	
	@Override
	public final void run(){
		while ( true ) {
			Task task = null;
			try {
				task = ((Task) queue.take());
				LogPrinter.print(Config.dispatchTag);
				// A task whose key has no registered handler is dropped, and the loop goes on.
				Message handler = dispatcher.lookup(task.getKey());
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
