/*
 * Handler that, for each setter, blanks msg.name through the base class and returns null instead
 * of the value.
 */
package com.misarel.everisk.handler;

import com.misarel.everisk.dispatch.Message;

/**
 * 默认、空处理函数
 * 
 */
public final class DefaultResultHandler extends ResultHandler {
	@Override
	public String setValue(Message msg, String value) {
		super.setValue(msg, "");
		return null;
	}

	@Override
	public String setAlias(Message msg, String alias) {
		super.setAlias(msg, "");
		return null;
	}

	@Override
	public String setLabel(Message msg, String label) {
		super.setLabel(msg, "");
		return null;
	}
}
