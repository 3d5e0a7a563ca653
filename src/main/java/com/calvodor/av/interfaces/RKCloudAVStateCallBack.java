package com.calvodor.av.interfaces;

/** The state of the call, on the main thread. */
public interface RKCloudAVStateCallBack {
	/**
	 * @param state 1 dialing, 2 ringback, 4 talking, 5 ended, 11 video ready, 12 peer video on, 13 peer video off
	 * @param stateReason 3000 when there is nothing to tell, else why it ended
	 */
	void onStateCallBack(int state, int stateReason);
}
