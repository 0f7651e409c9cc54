package com.misarel.everisk.checkers.udidsync;

import com.misarel.everisk.checkers.PeriodicChecker;
import com.misarel.everisk.util.CoreBridge;
import com.misarel.everisk.util.ResultCallback;

public class UdidSyncChecker extends PeriodicChecker implements ResultCallback{

	public UdidSyncChecker(){
		super("udid_sync", 10);
	}

	@Override
	public final void run() {
		try{
			// A null udid skips the write, and any exception is dropped so the next run can try
			// again.
			String udid = CoreBridge.loadUdidFromCache();
			if( udid != null ){
				CoreBridge.createUdidFile(udid);
			}
		}catch(Exception e){
			// failures are ignored
		}
	}
	
	@Override
	public final void deliver(Object result) {
	}

}
