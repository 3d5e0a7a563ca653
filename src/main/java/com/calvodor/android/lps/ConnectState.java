/*
 * The push link's connection states, each tied to a fixed int that converts both ways.
 */
package com.calvodor.android.lps;

/**
 * 连接状态 of the push link; value() is what crosses the service binder and intents.
 */
public enum ConnectState {
	DISCONNECT(0), CONNECTING(1), CONNECTED(2), DISCONNECTING(3);

	private final int value;

	ConnectState(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/** An unknown value counts as DISCONNECT. */
	public static ConnectState valueOf(int value) {
		for (ConnectState state : values()) {
			if (state.value == value) {
				return state;
			}
		}
		return DISCONNECT;
	}
}
