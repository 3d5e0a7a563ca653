/*
 * Drives the caller side of a call before it is answered: each CallEvent's action selects a step,
 * and HTTP callbacks, SIP register results and timers feed back into the same state machine.
 * Action 30 asks the server for the RS and ICE details, and the reply starts SIP register. Action
 * 10 reports the register result and, on success, creates the offer. Action 0 sends the newCall
 * request with CallInfo.localSdp, and a successful newCall starts the answer timer, which actions
 * 11, 12, 21, 32 or a matching RJC cancel. Each hang-up in this class first stores a reason in the
 * shared CallInfo, which every step reads and writes.
 */
package com.calvodor.av.state;

import android.text.TextUtils;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.impl.AVHttpRequestType;
import com.calvodor.av.impl.CallState;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初始通话准备
 * 主要做三件事： 拿rs->呼叫者注册SIP->发送new call消息
 */
public class CallingPrepareProcess extends CallStateProcess {

    private String TAG = getClass().getSimpleName();

    // 等待对方应答的超时时间
    private static final int WAIT_ANSWER_TIMEOUT = 45;

    /**
     * Handle of the pending answer-timeout task; it is set only when newCall succeeds and is
     * cleared by cancelTimer.
     */
    private ScheduledFuture<?> waitAnswerTimer;

    /**
     * cancel(false) lets a task that has already started run to its end; nulling the field makes a
     * second call a no-op, so any path may call this without checking.
     */
    private void cancelTimer() {
        if (waitAnswerTimer != null) {
            waitAnswerTimer.cancel(false);
            waitAnswerTimer = null;
        }
    }

    public CallingPrepareProcess(CallStateMachine callStateMachine) {
        this.callStateMachine = callStateMachine;
    }

    /**
     * Events with any other action fall through to default and are ignored in this state.
     */
    @Override
    public void processCallEvent(CallEvent callEvent) {
        CallInfo callInfo = callStateMachine.getCallInfo();

        switch (callEvent.action) {
            case 0: {
                callInfo.log("caller_sdp", true);

                // Action 32 later pushes the reject message only while mCallState still holds this
                // 2, that is, once the call request has been started.
                RKCloudAVManagerImpl.getInstance().mCallState = 2;

                // localSdp must already be in CallInfo; newCall also sends the rs, port and ICE
                // fields, so getRs has to have filled them first.
                newCall(callStateMachine.getCallInfo().localSdp);
            }
            break;

            case 2: {
                // The RJC is read from key_rjc_msg; onRJC ignores it unless its call id matches
                // this call.
                RJC rjc = (RJC) callEvent.get("key_rjc_msg");
                onRJC(rjc);
            }
            break;

            case 10: {
                // Unboxing throws if the event lacks key_register_event, so whoever posts action
                // 10 must set it.
                boolean regRet = (Boolean) callEvent.get("key_register_event");
                callInfo.log("caller_sipreg", regRet);
                if (regRet) {
                    // For video calls only, the video view is created before createOffer.
                    if (callStateMachine.getCallInfo().isVideoCall) {
                        RKCloudAVManagerImpl.getInstance().createVideoView();
                    }
                    callInfo.log("caller_sdp");
                    callStateMachine.getZaldaViaJNI().createOffer(callStateMachine.getCallInfo().isVideoCall);
                } else {
                    // Failures before newCall succeeds hang up with -1; the timeout, action 32 and
                    // RJC paths pass iaxNo instead.
                    callStateMachine.getCallInfo().hangUpReason = 3009;
                    callStateMachine.getZaldaViaJNI().hangup(-1);
                }
            }
            break;

            case 20: {
                // Posted by registerTimerTask; handled like a failed register, with the same
                // reason 3009.
                callStateMachine.getCallInfo().hangUpReason = 3009;
                callStateMachine.getZaldaViaJNI().hangup(-1);
            }
            break;

            case 11:
            case 12: {
                // Actions 11 and 12 only stop the answer timer and do nothing else here.
                cancelTimer();
            }
            break;

            case 21: {
                cancelTimer();

                // Reached when waitingAnswerTimerTask fires; the reject message goes to
                // remoteAccount with this call id before the local hang-up with reason 3006.
                RKCloudAVManagerImpl.getInstance().pushCallerRejectMessage(callStateMachine.getCallInfo().remoteAccount, callStateMachine.getCallInfo().mCallId);

                callStateMachine.getCallInfo().hangUpReason = 3006;
                callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
            }
            break;

            case 30: {
                // Starts the sequence: the RS reply must arrive before register and newCall can
                // run.
                getRs();
            }
            break;

            case 32: {
                cancelTimer();

                callStateMachine.getCallInfo().hangUpReason = 3008;

                // If action 0 never set mCallState to 2, the reject push is skipped and only the
                // local hang-up with reason 3008 runs.
                if (2 == RKCloudAVManagerImpl.getInstance().mCallState) {
                    RKCloudAVManagerImpl.getInstance().pushCallerRejectMessage(callStateMachine.getCallInfo().remoteAccount, callStateMachine.getCallInfo().mCallId);
                }

                callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
            }
            break;

            default:
                break;
        }
    }

    /**
     * 获取RS地址
     */
    private void getRs() {
        final CallInfo callInfo = callStateMachine.getCallInfo();
        RKCloudLog.d(TAG, "----------getRs--begin----------");
        callInfo.log("caller_getrs");

        // Asks the API host for the RS and ICE details that serve dest; the reply arrives later in
        // onThreadResponse.
        Request req = new Request(AVHttpRequestType.AV_GET_RS, RKCloud.getAPIHost(), "/3.0/getRs.do");
        req.params = new HashMap<String, String>();
        req.params.put("dest", callInfo.remoteAccount);
        req.mHttpCallback = new HttpCallback() {

            @Override
            public void onThreadProgress(Progress progress) {
            }

            @Override
            public void onThreadResponse(Result result) {
                // A reply that arrives after the machine has left CALLING_PREPARE, for example
                // after a hang-up, is dropped so it cannot register a call that is over.
                if (CallState.CALLING_PREPARE != callStateMachine.getCallState()) {
                    RKCloudLog.i(TAG, "recive get rs result, but current state : " + callStateMachine.getCallState());
                    return;
                }

                if (result.getResultCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(result.getJsonResult());
                        // status defaults to 0 when the field is absent, which takes the offline
                        // branch below.
                        int online = 0;

                        if (jsonObject.has("status")) {
                            online = Integer.parseInt(jsonObject.getString("status"));
                        }

                        RKCloudLog.d(TAG, "----------mCallIdmCallIdmCallIdmCallIdmCallId---------->" + callStateMachine.getCallInfo().mCallId);

                        // Status 0 ends the call with reason 3003 and skips register; any other
                        // value goes on to register.
                        if (0 == online) {
                            callStateMachine.getCallInfo().hangUpReason = 3003;
                            callStateMachine.getZaldaViaJNI().hangup(-1);

                        } else {
                            CallInfo callInfo = callStateMachine.getCallInfo();

                            // Without rs, the register address below is only the port, e.g. tcp
                            // "5060" gives ":5060".
                            if (jsonObject.has("rs")) {
                                callInfo.rs = jsonObject.getString("rs");
                            } else {
                                callInfo.rs = "";
                            }

                            // optString leaves the three ports empty when absent, while getString
                            // below throws JSONException for a missing ice, authnm or authpwd; the
                            // catch only prints the trace and does not hang up.
                            callInfo.rsTcpPort = jsonObject.optString("tcp");
                            callInfo.rsWssPort = jsonObject.optString("wss");
                            callInfo.rsTlsPort = jsonObject.optString("tls");
                            callInfo.iceServer = jsonObject.getString("ice");
                            callInfo.iceUser = jsonObject.getString("authnm");
                            callInfo.icePwd = jsonObject.getString("authpwd");

                            // The media server is set up with the ICE credentials before SIP
                            // register is tried.
                            callStateMachine.getZaldaViaJNI().initMediaServer(callInfo.iceServer, callInfo.iceUser, callInfo.icePwd);
                            callInfo.log("caller_getrs", true);
                            callInfo.log("caller_sipreg");

                            // Registers this call id with the SDK's uid and password at rs:tcp,
                            // e.g. rs "a.b" and tcp "5060" give "a.b:5060"; the returned id is
                            // kept in regId.
                            callInfo.regId = callStateMachine.getZaldaViaJNI().register(callInfo.mCallId, RKCloud.getUid(), RKCloud.getPwd(), callInfo.rs+":"+callInfo.rsTcpPort);
                            RKCloudLog.d(TAG, String.format("getRs--register info: username=%s, useruid=%s, callId=%s, rs=%s, regid=%s", RKCloud.getUserName(), RKCloud.getUid(), callInfo.mCallId, callInfo.rs, callInfo.regId));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A non-zero result code from the RS request hangs up with reason 3009.
                    final CallInfo callInfo = callStateMachine.getCallInfo();
                    callInfo.log("caller_getrs", false);
                    callStateMachine.getCallInfo().hangUpReason = 3009;
                    callStateMachine.getZaldaViaJNI().hangup(-1);
                }

            }
        };

        RKCloud.multiVoiceRequest(req);

        RKCloudLog.d(TAG, "----------getRs--end----------");
    }

    /**
     * 发送new call请求
     */
    private void newCall(String sdp) {
        final CallInfo callInfo = callStateMachine.getCallInfo();
        callInfo.log("caller_newcall");
        RKCloudLog.d(TAG, "----------newCall--begin----------");

        // collect new call request params
        Request req = new Request(AVHttpRequestType.AV_NEW_CALL, RKCloud.getAPIHost(), "/3.0/newCall.do");
        req.params = new HashMap<String, String>();
        // Most parameters are copied from CallInfo as getRs left it; isvideo is sent as "1" or
        // "0".
        req.params.put("rs", callStateMachine.getCallInfo().rs);
        req.params.put("dest", callStateMachine.getCallInfo().remoteAccount);
        req.params.put("id", callStateMachine.getCallInfo().mCallId);
        req.params.put("isvideo",
                callStateMachine.getCallInfo().isVideoCall ? "1" : "0");
        req.params.put("ice", callStateMachine.getCallInfo().iceServer);
        req.params.put("authnm", callStateMachine.getCallInfo().iceUser);
        String dispName = RKCloud.notificationDisplayName();
        // An empty or null display name is sent as "", so the parameter is always present.
        req.params.put("srcname", TextUtils.isEmpty(dispName) ? "" : dispName);
        req.params.put("wss", callStateMachine.getCallInfo().rsWssPort);
        req.params.put("tcp", callStateMachine.getCallInfo().rsTcpPort);
        req.params.put("tls", callStateMachine.getCallInfo().rsTlsPort);
        req.params.put("authpwd", callStateMachine.getCallInfo().icePwd);
        req.params.put("sdp", sdp);
        req.mHttpCallback = new HttpCallback() {

            @Override
            public void onThreadProgress(Progress progress) {
            }

            @Override
            public void onThreadResponse(Result result) {
                final CallInfo callInfo = callStateMachine.getCallInfo();
                callInfo.log("caller_newcall", result.getResultCode() == 0);

                // Code 0 arms the answer timer; 1006 hangs up with reason 5, and any other code
                // hangs up with 3009.
                if (result.getResultCode() == 0) {
                    RKCloudLog.d(TAG, "newCall--send sucess.");
                    RKCloudAVManagerImpl.getInstance().sendMessage(
                            2, 3000);
                    // Only a successful newCall arms the timer, and its expiry posts action 21;
                    // the unit of WAIT_ANSWER_TIMEOUT is whatever callStateMachine.schedule uses.
                    waitAnswerTimer = callStateMachine.schedule(waitingAnswerTimerTask, WAIT_ANSWER_TIMEOUT);

                } else if (1006 == result.getResultCode()) {
                    callStateMachine.getCallInfo().hangUpReason = 5;
                    callStateMachine.getZaldaViaJNI().hangup(-1);

                } else {
                    RKCloudLog.d(TAG, "newCall--send failed, errorcode="
                            + result.getResultCode());
                    callStateMachine.getCallInfo().hangUpReason = 3009;
                    callStateMachine.getZaldaViaJNI().hangup(-1);
                }
            }

        };

        RKCloud.avRequest(req);
        RKCloudLog.d(TAG, "----------newCall--end----------");
    }

    /**
     * Posts action 20 back through the state machine, which hangs up with reason 3009.
     */
    private Runnable registerTimerTask = new Runnable() {

        @Override
        public void run() {
            RKCloudLog.d(TAG, "--registerTimerTask wake up--");
            CallEvent callEvent = new CallEvent();
            callEvent.action = 20;
            callStateMachine.processCallEvent(callEvent);
        }
    };

    /**
     * 等待应答超时后触发，交给状态机处理
     */
    private Runnable waitingAnswerTimerTask = new Runnable() {

        // Goes through processCallEvent rather than hanging up directly, so the state current at
        // expiry decides what action 21 does.
        @Override
        public void run() {
            RKCloudLog.d(TAG, "--waitingAnswerTimerTask wake up--");
            CallEvent callEvent = new CallEvent();
            callEvent.action = 21;
            callStateMachine.processCallEvent(callEvent);
        }
    };

    /**
     * 流媒体服务器返回消息： RJC 呼叫请求拒绝、悬挂或结束（呼叫请求被拒绝、通话被悬挂或通话结束）
     *
     * @param msg 中包含对方拒绝或者接受原因
     */
    private void onRJC(RJC msg) {
        RKCloudLog.d(TAG, "----------onRJC--begin----------");
        // An RJC for another call id is logged and ignored, so a late reply for an earlier call
        // cannot end this one.
        if (msg.callId.equals(callStateMachine.getCallInfo().mCallId)) {

            // cancel the timer and set call error with the RJC cause
            cancelTimer();
            // The server's cause is stored unchanged as the hang-up reason.
            callStateMachine.getCallInfo().hangUpReason = msg.cause;
            callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);

        } else {
            RKCloudLog
                    .d(TAG,
                            String.format("onRJC -- receive RJC, callId=%s, currCallId=%s",
                                    msg.callId, callStateMachine.getCallInfo().mCallId));
            return;
        }

        RKCloudLog.d(TAG, "----------onRJC--end----------");
    }
}
