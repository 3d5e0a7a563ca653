package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.impl.CallStateMachine;

/** How one call state handles the call events; CallStateMachine hands each event to the current one. */
public abstract class CallStateProcess {
	protected CallStateMachine callStateMachine;

	public abstract void processCallEvent(CallEvent callEvent);
}
