/*
 * Reports whether a TCP connection to the given address and port can be made. The socket is closed
 * straight away, and any IOException while connecting or closing counts as not open.
 */
package com.misarel.everisk.checkers.debug.probe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**  
    端口探测器类 
 */  
public final class PortProbe {  
    private PortProbe(){  
    }    
    static final class Holder{  
        static final PortProbe instance = new PortProbe();    
    }  
    /**
     * A failed host lookup is thrown as UnknownHostException, while a refused or failed connection
     * returns false.
     */
    public static boolean  isPortOpen(String address,int port) throws UnknownHostException{  
        boolean result = false;  
        //根据地址实例化一个InetAddress  
        InetAddress allAddress = InetAddress.getByName(address);            
        try {  
            //将socket连接主动连接某个ip。  
            new Socket(allAddress,port).close();   
            result = true;      
        } catch (IOException e) {  
              
        }  
        return result;  
    }  
}
