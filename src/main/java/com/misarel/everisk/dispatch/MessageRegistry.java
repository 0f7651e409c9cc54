package com.misarel.everisk.dispatch;

import java.util.HashMap;
import java.util.Map;

public final class MessageRegistry {

	private Map<String, Message> handlers = new HashMap<String, Message>();

	public final void register(Message handler) {
		// A later handler with the same name replaces the earlier one.
		handlers.put(handler.getName(), handler);
	}

	public final Message lookup(String key) {
		// Gives null for a key that was never registered.
		return handlers.get(key);
	}

}
