/*
 * Handles the one event that matters with no call active.
 */
package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;

/**
 * 空闲: no call, so events are ignored; an answer or hangup without a call only resets the
 * manager's call state, which answer() has already moved.
 */
public class IdleProcess extends CallStateProcess {

	public IdleProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		// Both actions clear mCallState; every other action is dropped without a log entry.
		if (31 == callEvent.action || 32 == callEvent.action) {
			RKCloudAVManagerImpl.getInstance().mCallState = 0;
		}
	}
}
