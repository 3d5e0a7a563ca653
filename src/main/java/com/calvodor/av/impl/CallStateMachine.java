/*
 * Drives one audio/video call at a time from the native engine's status events. onEvent moves each
 * event onto the looper executor and parses its JSON there. It then updates the shared CallInfo,
 * hands CallEvent objects to the process object for the current state, or reports to
 * RKCloudAVManagerImpl through numbered messages. setState swaps the state and its process
 * together under stateLock. Call-state events are handed over synchronously inside the running
 * task, while registration, SDP and ICE-failure events are queued as new tasks. Hang-up or a parse
 * failure writes a call log when warranted, notifies the manager and returns to IDLE.
 */
package com.calvodor.av.impl;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.state.CallStateProcess;
import com.calvodor.av.state.CalledConnectingProcess;
import com.calvodor.av.state.CalledPrepareProcess;
import com.calvodor.av.state.CallingPrepareProcess;
import com.calvodor.av.state.IdleProcess;
import com.calvodor.av.state.TalkingProcess;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

// 音视频呼叫状态机
public class CallStateMachine implements ZaldaViaJNI.StatusListener {
    private static final String TAG = CallStateMachine.class.getSimpleName();

    private ZaldaViaJNI mEngine; // 底层音视频引擎处理类
    private LooperExecutor looperExecutor; // 事件处理执行器
    /**
     * Holds exactly the five states filled in by initStateMap; each process receives this machine
     * so it can read CallInfo, change state and schedule work.
     */
    private Map<CallState, CallStateProcess> stateMap = new HashMap<CallState, CallStateProcess>(); // 呼叫状态与处理流程的映射
    /**
     * Read and written together with callStateProcess under stateLock.
     */
    private CallState callState = CallState.IDLE; // 当前实体状态
    private CallStateProcess callStateProcess; // 状态处理流程
    /**
     * One instance created in the constructor and shared by every handler and process for the life
     * of the machine; fields are overwritten per call rather than replaced.
     */
    private CallInfo callInfo; // Call info存储实体 
    private Object stateLock = new Object(); // 状态锁对象
    /**
     * A single-thread pool, so delayed tasks run one at a time on a thread separate from the
     * looper executor.
     */
    private ScheduledExecutorService  scheduledExecutorService;  // 执行器

    /**
     * 构造方法
     *
     * @param callback 音视频管理实现类
     * @param executor 事件处理执行器
     */
    public CallStateMachine(RKCloudAVManagerImpl callback, LooperExecutor executor) {
    	if(scheduledExecutorService != null) {
    		scheduledExecutorService.shutdownNow();
    	}
    	scheduledExecutorService = Executors.newScheduledThreadPool(1);
        looperExecutor = executor;
        callInfo = new CallInfo();
        // The map must be filled before setState, because setState looks the process up in it.
        initStateMap();
        setState(CallState.IDLE);
        mEngine = ZaldaViaJNI.getInstance();
    }

    /** 处理呼叫事件 */
    public void processCallEvent(final CallEvent callEvent) {
        // Queues the event behind whatever the looper executor is already running instead of
        // handling it now, so an event raised from inside an onEvent task is processed after that
        // task finishes.
        looperExecutor.asyExecute(new Runnable() {
            public void run() {
                innerSynProcessCallEvent(callEvent);
            }
        });
    }

    /** 内部线程同步处理事件 */
    public synchronized void innerSynProcessCallEvent(CallEvent callEvent) {
        // Dispatches to whichever process setState last installed; callers inside onEvent tasks
        // use this directly so the state change happens before their next step.
        callStateProcess.processCallEvent(callEvent);
    }

    /** 初始化呼叫状态机Map */
    private void initStateMap() {
        // Only these states have processes; passing any other state to setState would leave
        // callStateProcess null.
        stateMap.put(CallState.IDLE, new IdleProcess(this));
        stateMap.put(CallState.CALLING_PREPARE, new CallingPrepareProcess(this));
        stateMap.put(CallState.CALLED_PREPARE, new CalledPrepareProcess(this));
        stateMap.put(CallState.CALLED_CONNECTING, new CalledConnectingProcess(this));
        stateMap.put(CallState.TALKING, new TalkingProcess(this));
    }

    public CallState getCallState() {
        synchronized (stateLock) {
            return callState;
        }
    }

    /** 设置呼叫状态 */
    public void setState(CallState callState) {
        // The state and its process are swapped in one locked block, so getCallState never sees a
        // state paired with another state's process.
        synchronized (stateLock) {
            this.callState = callState;
            this.callStateProcess = stateMap.get(callState);
        }
    }

    /**
     * Get call callInfo
     *
     * @return CallInfo 呼叫存储实体
     */
    public CallInfo getCallInfo() {
        // Returns the live shared instance, not a copy, so callers' writes are seen by every
        // handler.
        return callInfo;
    }

    public ZaldaViaJNI getZaldaViaJNI() {
        return mEngine;
    }
    
    /**
     * IAX通知事件
     * @param type 事件类型
     * @param jsonString json格式携带的事件对象
     */
    @Override
    public void onEvent(final int type, final String jsonString) {
        // Every engine callback is re-posted to the looper executor, so parsing and state changes
        // run there and not on the engine's calling thread. Types with no case here are ignored.
        looperExecutor.asyExecute(new Runnable() {
            public void run() {
            	RKCloudLog.i(TAG, String.format("onEvent--type=%s,json=%s", type, jsonString));
            	
                switch (type) {
                    case EventStatus.EVENT_REGISTRATION: // 注册事件
                        processRegisterEvent(jsonString);
                        break;
                    case EventStatus.EVENT_STATE: // 呼叫状态变化事件
                    	procesStateEvent(jsonString);
                        break;
                    case EventStatus.EVENT_CONTROL: // 视频切换信息事件
                        processControlEvent(jsonString);
                        break;
                    case EventStatus.EVENT_GATHER_SDP: // SDP事件
                    	gatheringSDP(jsonString);
                        break;

                    case EventStatus.EVENT_LOG: // 日志事件
                    	processLogEvent(jsonString);
                        break;
                        
                    case EventStatus.EVENT_ICE_CONNECTED: // ICE连接成功
                    	// A successful ICE connection is only recorded in the call's log and
                    	// changes no state.
                    	callInfo.log("ice_connected");
                    	break;

					case EventStatus.EVENT_ICE_CONNECT_FAILED: { // ICE连接失败
						// An ICE failure is turned into a CallEvent with action 14 and queued, so
						// the current state's process decides what to do.
						CallEvent callEvent = new CallEvent();
						callEvent.action = 14;
						processCallEvent(callEvent);
					}
						break;

                }
            }
        });
    }

	private void processLogEvent(String eventStr) {
		RKCloudLog.i(TAG, "IAX LOG:"+eventStr);
	}

    /** 视频切换信息事件 */
    private void processControlEvent(String eventStrint) {
        RKCloudLog.d(TAG, "----------processControlEvent--begin----------");

        // Control events that arrive after the call has returned to IDLE are dropped.
        if (CallState.IDLE == getCallState()) {
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }

        RKCloudLog.d(TAG, "processControlEvent--eventStr： " + eventStrint);
        
        try {
            final JSONObject obj = new JSONObject(eventStrint);
            
            // getInt throws JSONException when "type" or "value" is absent or not a number; the
            // catch below logs it and nothing is sent.
            int controlType = obj.getInt("type");
            int controlValue = obj.getInt("value");
            
            // Only type 1 is acted on, and within it only values 1, 2 and 4 map to manager
            // messages 11, 12 and 13; any other type or value is ignored.
            if (1 == controlType) { // 视频收发的控制信息
                switch (controlValue) {
                case 1:
                	RKCloudAVManagerImpl.getInstance().sendMessage(11, 3000);
                    break;
                case 2:
                	RKCloudAVManagerImpl.getInstance().sendMessage(12, 3000);
                    break;
                case 4:
                	// The flag is cleared before message 13 is sent, so whatever handles that
                	// message already sees video as off.
                	callInfo.mIsCurrVideoOpen = false;
                	RKCloudAVManagerImpl.getInstance().sendMessage(13, 3000);
                	break;
                default:
                    break;
                }
            }
        } catch (JSONException e) {
            RKCloudLog.e(TAG, "processControlEvent--exception info： " + eventStrint, e);
        }
        RKCloudLog.d(TAG, "----------processControlEvent--end----------");
    }

    /**
     * 呼叫状态变化 
     * @param eventStr 事件json
     */
    private void procesStateEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");

        RKCloudLog.d(TAG, "procesStateEvent--eventStr: " + eventStr);

        // The replacement runs over the whole raw string before parsing, including string values
        // such as "cid", so any bracket inside a value reaches the code below as ^ or *.
        eventStr = eventStr.replace("[", "^");
		eventStr = eventStr.replace("]", "*");
        try {
            JSONObject obj = new JSONObject(eventStr);
            // Stays -1 when "activity" is missing, which falls to the default branch and does
            // nothing.
            int curCallStatus = -1;
            if(obj.has("activity")) {
            	curCallStatus = obj.getInt("activity"); 
            }
            
            // 对端的通道标识符
            int mIaxNo = -1;
            // Stays -1 when "callNo" is absent, and that -1 is what the status-2 branch would
            // store and pass to answer.
            if(obj.has("callNo")) {
            	mIaxNo = obj.getInt("callNo");
            }

            RKCloudLog.d(TAG, "procesStateEvent--iaxNo=" + mIaxNo);
            // Status 0 ends the call, status 2 matches the outgoing call by id and answers the
            // engine channel, and status 4 moves the call to TALKING; other values change nothing.
            switch (curCallStatus) {
	            case 0: { // 消息状态 0
	            	// 1、重复事件
	            	if(getCallState() == CallState.IDLE) {
	            		// A second status-0 event after the call is already IDLE stops here, so
	            		// the log entry and the notification are produced only once.
	            		RKCloudLog.w(TAG, "current call state was idle, so not process callfree");
	            		return;
	            	}
	            	
					// Handled synchronously with action 12, so anything the current process writes
					// to CallInfo, such as hangUpReason, is already set when the checks below read
					// it.
					CallEvent callEvent = new CallEvent();
					callEvent.action = 12;
					// 对端挂机进入CALL_FREE事件, 释放资源并且中断呼叫流程
					innerSynProcessCallEvent(callEvent);

            		// 2、添加呼叫记录
            		if(callInfo.hangUpReason > 0 && callInfo.hangUpReason != 3010) {
            			// Reason 3010 and non-positive reasons produce no log entry. The entry's
            			// type comes from callState, still the pre-IDLE state here because
            			// setState(IDLE) runs later.
            			reciveCallFreeAddCallLog();
            		}
					
					// 3、通知客户端
                	if (RKCloudAVManagerImpl.getInstance().mRKCLoudAVStateCallBack != null && callInfo.hangUpReason > 0) {
     					// Only a callee whose manager mCallState is still 0 is reported as missed;
     					// the status-4 branch sets mCallState to 4, so an answered call takes the
     					// else branch unless other code resets it.
     					if(RKCloudAVManagerImpl.getInstance().mCallState == 0 && !callInfo.isCaller) {
     				        RKCloudLog.i(TAG, "callfree report misscall");

                    		// The missed-call message carries the remote account, whether it was a
                    		// video call, and the current wall-clock time in its bundle.
                    		Message msg = Message.obtain();
                    		Bundle bundle = new Bundle();
                    		bundle.putString("name", callInfo.remoteAccount);
                    		bundle.putBoolean("isVideoCall", callInfo.isVideoCall);
                    		bundle.putLong("time", System.currentTimeMillis());
                    		msg.setData(bundle);
                    		msg.what = 1;
     						RKCloudAVManagerImpl.getInstance().sendMessage(msg);
     				 	} else {
     				        RKCloudLog.i(TAG, "callfree report callstate");
     				        
     						// Reports message 5 with the hang-up reason itself as the second
     						// argument.
     						RKCloudAVManagerImpl.getInstance().sendMessage(5, callInfo.hangUpReason);
     				 	}
                	}

            		// 4、切换至IDLE
                    RKCloudAVManagerImpl.getInstance().switchToIdle();
                    // The manager is switched to idle before the machine's own state, and both
                    // happen even when no callback is registered.
                    setState(CallState.IDLE);
	            	break;
	            }
	            case 2: { // 消息状态 2
	            	// optString yields an empty string when "cid" is absent, which fails the check
	            	// below.
	            	String cId = obj.optString("cid");
	            	RKCloudLog.d(TAG, String.format("procesStateEvent--curr callid=%s, remote callId=%s", callInfo.mCallId, cId));
	            	// 判断CallId是否匹配
	            	if(!TextUtils.isEmpty(cId) && cId.equals(callInfo.mCallId)) {
						//call status
						callInfo.log("caller_sipring");
						
						// Action 13 is handled synchronously before the channel number is stored
						// and the engine is told to answer.
						CallEvent callEvent = new CallEvent();
						callEvent.action = 13;
						innerSynProcessCallEvent(callEvent);
	                	
						//set calleesdp
						callInfo.iaxNo = mIaxNo;
						RKCloudLog.d(TAG, String.format("procesStateEvent--answer iaxno=%s", mIaxNo));
						callInfo.log("caller_set_calleesdp");
	                	callInfo.log("caller_sipanswer");
	                	// The engine is answered on the channel number taken from this event,
	                	// which was stored in callInfo.iaxNo just before.
	                	mEngine.answer(mIaxNo);
	                	break;
	            	}
                	// A missing or mismatched call id returns without answering and skips the
                	// end-of-handler log line.
                	return;
	            }
	            case 4: { // 消息状态 4
	            	callInfo.log("sip_in_answer");
            		// Marking mCallState as 4 here is what later keeps a hang-up of this call off
            		// the missed-call path in the status-0 branch.
            		RKCloudAVManagerImpl.getInstance().mCallState = 4;
            		// 停止铃声播放
            		AVAudioHelper.getInstance().stopAudioPlayer();
	                if (!callInfo.isCaller) {
	                	// Only the callee side pushes the answer-received message, with its own
	                	// user name and the call id.
	                	RKCloudAVManagerImpl.getInstance().pushCalledAnswerReceivedMessage(RKCloud.getUserName(), callInfo.mCallId);
	                }
	                
	                RKCloudAVManagerImpl.getInstance().setAudioMode(true);
	                
	                //call status
	           	 	CallEvent callEvent = new CallEvent();
	           	 	// Action 11 is processed synchronously, before the answer time is recorded and
	           	 	// the state becomes TALKING.
	           	 	callEvent.action = 11;
	           	 	innerSynProcessCallEvent(callEvent);
	           	 	
	           	 	// call status 
	           	 	callInfo.callAnswerTime = System.currentTimeMillis();
	           	 	// callAnswerTime is set just before this, so a later hang-up logged in TALKING
	           	 	// can measure its duration from it.
	           	 	setState(CallState.TALKING);
	           	 	RKCloudAVManagerImpl.getInstance().sendMessage(4, 3000);
	           	 	// Video calls additionally get message 11 after message 4.
	           	 	if(callInfo.isVideoCall) { // 视频呼叫时通知视频初始化
                        RKCloudLog.i(TAG, "-------------------------------report video init---------------------------------------------");
                        RKCloudAVManagerImpl.getInstance().sendMessage(11, 3000);
	           	 	}
                	break;
            	}
	            default:
	                break;
            }
        } catch (Exception e) {
        	RKCloudLog.d(TAG, "procesStateEvent--exception info=" + e.getMessage());
        	
        	// Any exception in the block, whether from parsing or from the branch work, reports
        	// message 5 with reason 3009 and forces both the manager and this machine to IDLE.
        	RKCloudAVManagerImpl.getInstance().sendMessage(5, 3009);
			RKCloudAVManagerImpl.getInstance().switchToIdle();
			setState(CallState.IDLE);
        }

        RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
    }
    
    private void reciveCallFreeAddCallLog() {
        RKCloudAVCallLog callLog = new RKCloudAVCallLog();
        callLog.realCallId = callInfo.mCallId;
        callLog.number = callInfo.remoteAccount;
        callLog.isVideoCall = callInfo.isVideoCall;
        callLog.start = callInfo.callStartTime;
        // callState is read as a field here without stateLock; at this point it holds the state
        // left by the status-0 event's handling.
        switch (callState) {
        case IDLE:
            break;
        case CALLING_PREPARE:
            callLog.callType = 2;
            callLog.duration = 0;
            break;
        case CALLED_PREPARE:
        case CALLED_CONNECTING:
            callLog.callType = 1;
            callLog.duration = 0;
            break;
        case TALKING:
            // A talking call is typed 3 when callInfo.callType is 0, and 2 otherwise.
            callLog.callType = callInfo.callType == 0 ? 3 : 2;
            // Duration is rounded up to whole seconds. For example, an answer 61,500 ms ago gives
            // ceil(61.5) = 62, and 1 ms gives 1. It is 0 when no answer time was recorded.
            callLog.duration = callInfo.callAnswerTime > 0 ? (int) Math.ceil((System.currentTimeMillis() - callInfo.callAnswerTime) / 1000.0) : 0;
            callLog.realStart = callInfo.callAnswerTime;
            break;
        default:
            break;
        }
        
        RKCloudLog.d(TAG, "add log : " + callLog);
  		// The entry is stored through the manager, and the result is only logged.
  		boolean ret = RKCloudAVManagerImpl.getInstance().addCallLog(callLog);
        RKCloudLog.i(TAG, "add calllog result : " + ret);
    }
    
    private void processRegisterEvent(final String eventStr) {
        RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");

        // Registration replies that arrive while IDLE are dropped.
        if (CallState.IDLE == getCallState()) {
            RKCloudLog.d(TAG, "processRegisterEvent--current call status has idle.");
            return;
        }
        
        RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + eventStr);
        CallEvent callEvent = new CallEvent();
        callEvent.action = 10;

        // 将json string转换为整型
        int result = -1;
        try {
            JSONObject obj = new JSONObject(eventStr);
            // optInt returns 0 when "id" is missing, so such an event passes this check only if
            // callInfo.regId is also 0; a reply for another registration is dropped with a
            // warning.
            int id = obj.optInt("id");
            if(id != callInfo.regId) {
            	RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : " + id + ", regId : " + callInfo.regId);
            	return;
            }
            
            // A reply of 0 becomes true and any other number becomes false; a missing or
            // non-numeric reply throws and lands in the catch.
            result = obj.getInt("reply");
            RKCloudLog.d(TAG, "processRegisterEvent--register result=" + result);
            
            callEvent.put("key_register_event", result == 0);
            // The result is queued as action 10 rather than handled inline, so it runs after the
            // current looper task.
            processCallEvent(callEvent);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "processRegisterEvent--exception info=" + e.getMessage());
            
            // Any parse failure is reported to the process as a failed registration, so the call
            // flow still gets an answer.
            callEvent.put("key_register_event", false);
            processCallEvent(callEvent);
        }

        RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
    }

    /** 获取到SDP */
    private void gatheringSDP(String descStr) {
	    // A null or empty SDP is ignored, and no event is queued.
	    if (TextUtils.isEmpty(descStr)) {
	    	return;
	    }
	
	    // The SDP is stored before action 0 is queued, so the process can read callInfo.localSdp
	    // when the event runs.
	    callInfo.localSdp = descStr;
	    CallEvent callEvent = new CallEvent();
        callEvent.action = 0;
        processCallEvent(callEvent);
    }

    /** 执行调度函数 */
    public ScheduledFuture<?> schedule(Runnable r, int delay) {
        // The delay is in seconds, not milliseconds; schedule(r, 30) runs r after 30 seconds on
        // the single scheduler thread, and the returned future can cancel it.
        return scheduledExecutorService.schedule(r, delay, TimeUnit.SECONDS);
    }
}
