/*
 * Checks for debugging in a fixed order: the platform's Debug.isDebuggerConnected, then a scan of
 * fixed loopback ports through PortProbe, then FR.dc(). It returns true at the first positive
 * check.
 */
package com.misarel.everisk.checkers.debug.probe;

import android.os.Debug;

import com.misarel.everisk.checkers.debug.DebugChecker;
import com.misarel.everisk.util.FR;

import java.net.UnknownHostException;

/** 
 * 识别调试状态 
 */  
public final class DebugDetector {  
    
    private static DebugDetector instance = new DebugDetector();  
      
    public static DebugDetector getInstance(){  
        return instance;  
    }  
      
    private int[] probePorts = new int[]{23946, 31415, 27042, 27043};  
    public boolean isDebuggerAttached(){  
        // Starts as true, so a connected platform debugger returns true without any port probing.
        boolean result = true;  
        if(!Debug.isDebuggerConnected()){  
            try {  
                for(int i = 0;i < probePorts.length;i++){  
                    // Returns on the first open port without touching detectionType, so the
                    // reported type stays as last set.
                    if(PortProbe.isPortOpen("127.0.0.1",probePorts[i])){  
                        return true;  
                    }  
                }          
            } catch (UnknownHostException e) {  
                e.printStackTrace();  
            }  
            // Also reached when address lookup throws. Only this path sets detectionType.
            result = FR.dc();  
	    if(result)
		DebugChecker.detectionType = "ptrace";
        }  
        return result;  
    }  
}
