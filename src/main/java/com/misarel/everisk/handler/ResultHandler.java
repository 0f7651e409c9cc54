/*
 * Base setters that all write the same field, msg.name, so whichever is called last wins. setValue
 * returns the field after writing; the other two return their argument.
 */
package com.misarel.everisk.handler;

import com.misarel.everisk.dispatch.Message;

public abstract class ResultHandler {
	public String setValue(Message msg, String value) {
		msg.name = value;
		return msg.name;
	}

	public String setAlias(Message msg, String alias) {
		msg.name = alias;
		return alias;
	}

	public String setLabel(Message msg, String label) {
		msg.name = label;
		return label;
	}
}
