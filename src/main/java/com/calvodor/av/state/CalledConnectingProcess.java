/*
 * Handles the callee's call events after ringing has started and before the call is answered.
 * processCallEvent reads the CallInfo shared through the state machine and chooses by
 * event.action. It either dials the caller through the native layer, sending the local SDP plus a
 * line naming the call and the user, or it stores a hang-up reason and asks the native layer to
 * hang up the current iaxNo. Peer messages (RMC, RJC, ASR) act only when their callId matches the
 * current mCallId.
 */
package com.calvodor.av.state;

import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.Locale;

/**
 * 被叫建立连接(dail->iax,以及ringing后，但未answer)
 * */
public class CalledConnectingProcess extends CallStateProcess{
	/**
	 * Taken from the runtime class, so a subclass would log under its own name.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	public CalledConnectingProcess(CallStateMachine stateMachine){
		this.callStateMachine = stateMachine;
	}
	
	@Override
	public void processCallEvent(CallEvent event) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (event.action) {
		case 0: {
        	RKCloudLog.i(TAG,"recive sdp gather complete.");
			callInfo.log("callee_dial");
			// The escaped quotes reach the output as backslash-quote pairs: with call id c1 and
			// uid u1 the appended line reads i={\"cid\":\"c1\",\"uid\":\"u1\"} followed by CRLF,
			// matching SDP line endings.
			String str = "i={\\\"cid\\\":\\\"%s\\\",\\\"uid\\\":\\\"%s\\\"}\r\n";
			String localsdp = callInfo.localSdp + String.format(Locale.US, str, callStateMachine.getCallInfo().mCallId, RKCloud.getUid());
			// The server address is built as rs:rsTcpPort and the credentials as uid:pwd. The
			// returned number is kept in iaxNo, and every later hangup in this state uses it.
			callInfo.iaxNo = callStateMachine.getZaldaViaJNI().dail(callInfo.remoteUid, callInfo.rs + ":" + callInfo.rsTcpPort, RKCloud.getUid() + ":" + RKCloud.getPwd(), callInfo.mCallId, "",localsdp);
			RKCloudLog.d(TAG,String.format("answer--callerUid=%s,rs=%s,userinfo=%s,cid=%s, iaxno=%s", callInfo.remoteUid, callInfo.rs,RKCloud.getUid(), callInfo.mCallId, callInfo.iaxNo));
			break;
		}
        case 1:{
			RMC rmc = (RMC) event.get("key_rmc_msg");
        	onRMC(rmc);
        	break;
        }
        case 3:{
        	RJC rjc = (RJC)event.get("key_rjc_msg");
        	onRJC(rjc);
        	break;
        }
        case 5:{
        	ASR asr = (ASR) event.get("key_rmc_asr");
        	onASR(asr);
        	break;
        }
        case 14:{
        	RKCloudLog.i(TAG, "recive ice connect failed.");
        	// The reason is stored first, then the dialed leg is hung up.
        	callInfo.hangUpReason = 3007;
        	callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
        	break;
        }
        case 12:
        	// Only the reason is recorded here. No hangup is issued for this action.
        	callInfo.hangUpReason = 3007;
        	break;
			case 31: {
				// The flag is set by CalledPrepareProcess on action 14. When it is set, answering
				// stops the ring audio and rebuilds the answer from remoteSdp with the extra true
				// argument instead of dialing. Dialing is then left to action 0, which this class
				// handles the same way as the else branch.
				if (callInfo.iceConnectedFailed) {
					RKCloudLog.i(TAG, "CalledConnectingProcess ui answer, but ice connectedFailed.");
					AVAudioHelper.getInstance().stopAudioPlayer();
					callStateMachine.getZaldaViaJNI().createAnswer(callInfo.remoteSdp, true);
				} else {
					callInfo.log("callee_dial");
					String str = "i={\\\"cid\\\":\\\"%s\\\",\\\"uid\\\":\\\"%s\\\"}\r\n";
					String localsdp = callInfo.localSdp + String.format(Locale.US, str, callStateMachine.getCallInfo().mCallId, RKCloud.getUid());
					callInfo.iaxNo = callStateMachine.getZaldaViaJNI().dail(callInfo.remoteUid, callInfo.rs + ":" + callInfo.rsTcpPort, RKCloud.getUid() + ":" + RKCloud.getPwd(), callInfo.mCallId, "", localsdp);
					RKCloudLog.d(TAG, String.format("answer--callerUid=%s,rs=%s,userinfo=%s,cid=%s, iaxno=%s", callInfo.remoteUid, callInfo.rs, RKCloud.getUid(), callInfo.mCallId, callInfo.iaxNo));
				}
				break;
			}
		case 32: {
			callInfo.hangUpReason = 3004;
			// The remote side is told of the reject with the same code 3004 that is stored
			// locally, and then the leg is hung up.
			RKCloudAVManagerImpl.getInstance().pushCalleeRejectMessage(callInfo.remoteAccount, callInfo.mCallId, 3004);
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
			break;
		}
        default:
        	break;
		}
	}
	/**
	 * A matching callId hangs up with reason 3008. A message for any other call is passed to
	 * addMissedCallLog, so it is recorded rather than dropped.
	 */
	private void onRMC(RMC rmc){
		RKCloudLog.d(TAG,"----------onRMC--begin----------");
		if(rmc.callId.equals(callStateMachine.getCallInfo().mCallId)){
			callStateMachine.getCallInfo().hangUpReason = 3008;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		}else{
			addMissedCallLog(rmc);
		}
		RKCloudLog.d(TAG,"----------onRMC--end----------");
	}
	private void onRJC(RJC rjc){
		RKCloudLog.d(TAG,"----------onRJC--begin----------");
		// An RJC for another call is only logged. For the current call, the peer's own cause
		// becomes the hang-up reason.
		if(!rjc.callId.equals(callStateMachine.getCallInfo().mCallId)){
			RKCloudLog.d(TAG,String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjc.callId, callStateMachine.getCallInfo().mCallId));
			return ;
		}
		callStateMachine.getCallInfo().hangUpReason = rjc.cause;
		callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		RKCloudLog.d(TAG,"----------onRJC--end----------");
	}
	private void onASR(ASR asr){
		RKCloudLog.d(TAG,"----------onASR--begin----------");
		// An ASR for another call is ignored. For the current call, the reason 3010 is stored
		// before hanging up.
		if(!asr.callId.equals(callStateMachine.getCallInfo().mCallId)){
			RKCloudLog.d(TAG,String.format("onASR -- receive RJC, callId=%s, currCallId=%s", asr.callId, callStateMachine.getCallInfo().mCallId));
			return ;
		}
		CallInfo callInfo = callStateMachine.getCallInfo();
		callInfo.hangUpReason = 3010;
		callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		RKCloudLog.d(TAG,"----------onASR--end----------");
	}
}
