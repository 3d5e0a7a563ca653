/*
 * Carries an action code and loosely typed values from the caller to a CallStateProcess.
 */
package com.calvodor.av.entity;

import java.util.HashMap;
import java.util.Map;

/** One event for the call state machine: its action code and what it carries. */
public class CallEvent {
	public int action;
	/**
	 * States fetch by fixed keys such as "key_rjc_msg" and cast the result themselves; a missing
	 * key gives null.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
