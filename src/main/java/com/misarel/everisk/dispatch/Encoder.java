package com.misarel.everisk.dispatch;

/**
 * Every Message implements this; digest takes either a String or bytes.
 */
public interface Encoder {
	
	String encrypt(String msg);
	
	String digest(String msg);
	
	String digest(byte[] msg);

}
