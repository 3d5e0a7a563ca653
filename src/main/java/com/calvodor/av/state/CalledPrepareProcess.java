/*
 * Drives the callee from context creation until the call is answered or torn down. Action 4
 * registers with the server, and action 10 reports the result; on success it creates the video
 * view for video calls and requests an answer SDP. Action 0 then turns on the speaker, starts the
 * ring tone, notifies the manager and schedules an answer timeout. Answering moves the machine to
 * CALLED_CONNECTING and re-dispatches the same event there. Reject, timeout, failures and matching
 * peer messages store a reason and hang up. waitAnswerTimer is the state shared between the
 * handlers and the timer task.
 */
package com.calvodor.av.state;

import android.content.Context;
import android.media.AudioManager;

import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallState;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.concurrent.ScheduledFuture;

/**
 * 被叫context建立，但未收到iax1
 * */
public class CalledPrepareProcess extends CallStateProcess{
	private static final String	TAG = CalledPrepareProcess.class.getSimpleName();
	/**等待用户接听的最长时间*/
	private static final int WAIT_ANSWER_TIMEOUT = 45;
	
	/**
	 * Handle of the pending answer timeout, null when none is scheduled.
	 */
	private ScheduledFuture<?> waitAnswerTimer;

	/**
	 * cancel(false) lets a task that is already running finish. Clearing the field makes repeated
	 * calls no-ops.
	 */
	private void cancelTimer() {
		if (waitAnswerTimer != null) {
			waitAnswerTimer.cancel(false);
			waitAnswerTimer = null;
		}
	}
	
	public CalledPrepareProcess(CallStateMachine stateMachine){
		this.callStateMachine = stateMachine;
	}
	
	@Override
	public void processCallEvent(CallEvent event) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (event.action) {
        case 4:{
			callInfo.log("callee_sipreg");
        	callInfo.regId = callStateMachine.getZaldaViaJNI().register(callInfo.mCallId, RKCloud.getUid(), RKCloud.getPwd(), callInfo.rs+":"+callInfo.rsTcpPort);
        	break;
        }
        case 10:{
        	// Unboxed directly, so a missing value would throw NullPointerException.
        	boolean regRet = (Boolean)event.get("key_register_event");
        	callInfo.log("callee_sipreg", regRet);
        	if(regRet){
        		if(callInfo.isVideoCall){
        			RKCloudAVManagerImpl.getInstance().createVideoView();
        		}
				callInfo.log("callee_set_callersdp");
				callInfo.log("callee_sdp");
				callStateMachine.getZaldaViaJNI().createAnswer(callInfo.remoteSdp);
        	}else{
        		callInfo.hangUpReason = -10000;
        		callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
        	}
        	break;
        }
        case 0:{
			callInfo.log("callee_sdp", true);

        	AudioManager audioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
        	audioManager.setSpeakerphoneOn(true);

			// Only this branch sets mCallState to 3. A later SDP-ready event therefore only clears
			// iceConnectedFailed, so the ring tone and timer are not started twice, for example
			// after a second createAnswer.
			if(RKCloudAVManagerImpl.getInstance().mCallState == 3){
				callInfo.iceConnectedFailed = false;
			}
			else{
				// 播放被叫振铃
				RKCloudAVManagerImpl.getInstance().mCallState = 3;
				AVAudioHelper.getInstance().startRingTone(AVAudioHelper.RING_TYPE_NEWCALL);
				// Notifies the manager of the incoming call and whether it is a video call.
				RKCloudAVManagerImpl.getInstance().sendMessage(3, 3000, Boolean.valueOf(callInfo.isVideoCall));

				//等待用户接听
				waitAnswerTimer = callStateMachine.schedule(waitingAnswerTimerTask, WAIT_ANSWER_TIMEOUT);

			}
    		break;
        }
        case 31:{
        	cancelTimer();
        	// The state is switched first, so the re-dispatched action 31 is handled by
        	// CalledConnectingProcess, which performs the dial or the ICE-failed re-answer.
        	callStateMachine.setState(CallState.CALLED_CONNECTING);
			callStateMachine.processCallEvent(event);
        	break;
        }
        case 32:{
        	cancelTimer();
        	callInfo.hangUpReason = 3004;
			RKCloudAVManagerImpl.getInstance().pushCalleeRejectMessage(callInfo.remoteAccount, callInfo.mCallId, 3004);
        	callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
        	break;
        }
        case 12:{
        	cancelTimer();
        	break;
        }
        case 11:{
        	cancelTimer();
        	break;
        }
        case 20:{
        	cancelTimer();
        	callInfo.hangUpReason = -10000;
        	callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
        	break;
        }
        // This is the action posted by waitingAnswerTimerTask. The timer is not cancelled because
        // it has already fired.
        case 21:{
        	callInfo.hangUpReason = 3006;
        	callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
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
        	RKCloudLog.d(TAG, "recive ice connect failed");
        	// Only a flag is set here. The answer path in CalledConnectingProcess checks it.
        	callInfo.iceConnectedFailed = true;
        	break;
        }
        default:
        	break;
		}
	}
	/**
	 * The task posts action 21 through the state machine instead of hanging up itself, so the
	 * current state decides. If the call has already moved to CalledConnectingProcess, that switch
	 * has no case for 21 and the timeout is ignored.
	 */
	private Runnable waitingAnswerTimerTask = new Runnable() {
		@Override
		public void run() {
			RKCloudLog.d(TAG, "--waitingAnswerTimerTask wake up--");
			CallEvent event = new CallEvent();
        	event.action = 21;
			callStateMachine.processCallEvent(event);
		}
	};
	
	private void onRMC(RMC rmc){
		RKCloudLog.d(TAG,"----------onRMC--begin----------");
		// Unlike the connecting state, an RMC for another call is ignored here and not logged as
		// missed.
		if(rmc.callId.equals(callStateMachine.getCallInfo().mCallId)){
			//cancel
			cancelTimer();
			CallInfo callInfo = callStateMachine.getCallInfo();
			callInfo.hangUpReason = 3008;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		}
		RKCloudLog.d(TAG,"----------onRMC--end----------");
	}
	private void onRJC(RJC rjc){
		RKCloudLog.d(TAG,"----------onRJC--begin----------");
		if(!rjc.callId.equals(callStateMachine.getCallInfo().mCallId)){
			RKCloudLog.d(TAG,String.format("onRJC -- receive RJC, callId=%s, currCallId=%s", rjc.callId, callStateMachine.getCallInfo().mCallId));
			return ;
		}
		cancelTimer();
		callStateMachine.getCallInfo().hangUpReason = rjc.cause;
		callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		RKCloudLog.d(TAG,"----------onRJC--end----------");
	}
	private void onASR(ASR asr){
		RKCloudLog.d(TAG,"----------onASR--begin----------");
		if(!asr.callId.equals(callStateMachine.getCallInfo().mCallId)){
			RKCloudLog.d(TAG,String.format("onASR -- receive RJC, callId=%s, currCallId=%s", asr.callId, callStateMachine.getCallInfo().mCallId));
			return ;
		}
		cancelTimer();
		CallInfo callInfo = callStateMachine.getCallInfo();

		// The reason depends on whether action 0 has already started ringing: 3010 if mCallState
		// is 3, otherwise -10000.
		if(RKCloudAVManagerImpl.getInstance().mCallState == 3)
			callInfo.hangUpReason = 3010;
		else
			callInfo.hangUpReason = -10000;
		callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		RKCloudLog.d(TAG,"----------onASR--end----------");
	}
}
