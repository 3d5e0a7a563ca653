/*
 * Ends an established call for each way it can end, recording why before or as the engine is told
 * to hang up. Events for another call are either ignored or turned into a missed-call record.
 */
package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.foundation.common.util.RKCloudLog;

/**
 * 通话中: the call ends by a local hangup, the peer's hangup, an ICE failure or a reject push;
 * a second caller's cancel is only logged as a missed call.
 */
public class TalkingProcess extends CallStateProcess {
	private static final String TAG = TalkingProcess.class.getSimpleName();

	/** 本端挂断 */
	public static final int REASON_HANGUP_SELF = 3000;
	/** 对端挂断 */
	public static final int REASON_HANGUP_PEER = 3002;

	public TalkingProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		// Every case reads or changes the machine's shared CallInfo, so the reason set here is the
		// one in force when the call is released.
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (callEvent.action) {
		case 32: // 本端挂断
			callInfo.hangUpReason = REASON_HANGUP_SELF;
			// The reason is set before hangup, so the release event that follows keeps 3000 rather
			// than the peer reason.
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;

		case 12: // 通话已释放，未记录原因时为对端挂断
			// A reason recorded earlier stays: after a local hangup (3000), the release leaves it
			// at 3000; only an unset reason of 0 becomes 3002.
			if (callInfo.hangUpReason <= 0) {
				callInfo.hangUpReason = REASON_HANGUP_PEER;
			}
			break;

		case 14: // ICE连接失败
			// The fixed reason for an ICE failure, set before hanging up.
			callInfo.hangUpReason = 3007;
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;

		case 2:
		case 3: {
			RJC rjc = (RJC) callEvent.get("key_rjc_msg");
			// Only a reject for the current call ends it, and its cause becomes the reason;
			// rjc.callId is never null, because build requires an id.
			if (rjc.callId.equals(callInfo.mCallId)) {
				callInfo.hangUpReason = rjc.cause;
				callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			}
			break;
		}

		case 1: { // 其他主叫取消呼叫，记未接来电
			RMC rmc = (RMC) callEvent.get("key_rmc_msg");
			// A cancel for the current call is ignored here; only another caller's cancel is
			// recorded as missed.
			if (!rmc.callId.equals(callInfo.mCallId)) {
				addMissedCallLog(rmc);
			}
			break;
		}

		default:
			RKCloudLog.d(TAG, "processCallEvent--ignore action " + callEvent.action);
			break;
		}
	}
}
