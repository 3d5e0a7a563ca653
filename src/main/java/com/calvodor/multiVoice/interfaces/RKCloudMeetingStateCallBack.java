package com.calvodor.multiVoice.interfaces;

/** The meeting's state and its members, on the main thread. */
public interface RKCloudMeetingStateCallBack {
	/**
	 * @param state 2 dialing, 5 joining, 3 in the meeting, 4 ended
	 * @param stateReason 4000 when there is nothing to tell; for 4, why it ended
	 */
	void onCallStateCallback(int state, int stateReason);

	/** @param state 1 joined, 2 left, 3 unmuted, 4 muted */
	void onConfMemberStateChangeCallBack(String account, int state);

	/** The member list was brought up to date with the server. */
	void onConfStateSYNCallBack();
}
