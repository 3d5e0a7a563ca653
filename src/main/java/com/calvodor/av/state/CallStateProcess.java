/*
 * Base for the per-state event handlers: each one holds the machine it serves and reacts to the
 * events passed to it. The missed-call helper is shared by every state.
 */
package com.calvodor.av.state;

import android.os.Bundle;
import android.os.Message;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;

/** How one call state handles the call events; CallStateMachine hands each event to the current one. */
public abstract class CallStateProcess {
	/**
	 * Set by each subclass constructor.
	 */
	protected CallStateMachine callStateMachine;

	public abstract void processCallEvent(CallEvent callEvent);

	/** Another caller gave up while this call goes on: a missed call, logged and told to the app. */
	protected void addMissedCallLog(RMC rmc) {
		RKCloudAVCallLog callLog = new RKCloudAVCallLog();
		callLog.realCallId = rmc.callId;
		// Type 1 marks a missed call in RKCloudAVCallLog.
		callLog.callType = 1;
		callLog.number = rmc.srcname;
		callLog.duration = 0;
		// Multiplying by 1000L keeps the product in long: rmc.time 5 gives start 5000. The
		// bundle below still carries the unconverted value.
		callLog.start = rmc.time * 1000L;
		// 0 because the call was never answered.
		callLog.realStart = 0;
		callLog.isVideoCall = rmc.isVideoCall;
		// The message goes out only when addCallLog returns true and a callback is set.
		if(RKCloudAVManagerImpl.getInstance().addCallLog(callLog)){
			if(RKCloudAVManagerImpl.getInstance().mNewCallCallBack != null){
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("name", rmc.srcname);
				bundle.putBoolean("isVideoCall", rmc.isVideoCall);
				bundle.putLong("time", rmc.time);
				msg.setData(bundle);
				// The handler receives what 1 with the keys name, isVideoCall and time.
				msg.what = 1;
				RKCloudAVManagerImpl.getInstance().sendMessage(msg);
			}
		}
	}
}
