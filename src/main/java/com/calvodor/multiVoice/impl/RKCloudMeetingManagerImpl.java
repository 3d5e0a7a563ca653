/*
 * Runs a multi-party voice meeting: it starts one by meeting id, joins one from an invitation,
 * invites others, mutes, hangs up and keeps a local attendee list in sync. A dial first asks the
 * server for room data over HTTP and then registers with the native engine. Engine events
 * (registration reply, gathered SDP, call state, conference commands) come in through onEvent and
 * run in order on one LooperExecutor thread, which places the real call and moves mCurrCallState.
 * Results reach the app through mHandler on the main looper, which also polls meeting info while a
 * call is up. init must run before any call, because it creates the executor, audio manager and
 * MeetingDao that everything else uses; switchToIdle resets all per-call fields.
 */
package com.calvodor.multiVoice.impl;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.util.AVAudioUtils;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.multiVoice.RKCloudMeetingErrorCode;
import com.calvodor.multiVoice.RKCloudMeetingInfo;
import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.dao.MeetingDao;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.multiVoice.util.AESUtils;
import com.calvodor.multiVoice.util.Util;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared object serves as both the engine status listener and the SDK message callback, so
 * engine events and pushed messages both arrive here.
 */
public class RKCloudMeetingManagerImpl extends RKCloudMeetingManager implements ZaldaViaJNI.StatusListener, RKCloud.MessageCallBack{
    private static final String TAG = RKCloudMeetingManagerImpl.class.getSimpleName();
    
    /**
     * getInstance and getInnerInstance both fill and return this field, creating it lazily under
     * the class lock.
     */
    private static RKCloudMeetingManagerImpl mInstance =null;
    
    private RKCloudMeetingStateCallBack mCallStateCallBack ;
    private RKCloudMeetingInviteCallBack mInviteCallBack;
    private ZaldaViaJNI mEngine = null;
    private AudioManager mAudioManager;
    
    /**
     * Call number the engine reports for the active call, or -1 when there is none. mute and hold
     * do nothing while it is -1. hangup and the dial timer pass it to the engine as is.
     */
    private int mIaxNo = -1;
    /**
     * Id that register returns. processRegisterEvent drops any registration reply whose id
     * differs, so a reply from an earlier registration cannot drive the current call.
     */
    private int mRegid = -1;
    
    private boolean mIsInvitor = true;
    /**
     * Host of the room server; everywhere it is used it is joined with mTcpPort as "host:port".
     */
    private String mRs;
    private int mTlsPort;
    private int mTcpPort;
    /**
     * mPreFix followed by mMeetingId makes mRoomId, which realDial dials. For example, prefix "p"
     * and room "123" give "p123".
     */
    private String mPreFix;
    private String mMeetingId;
    private String mRoomId;
    /**
     * Encrypted JSON of the room data. inviteAttendees sends it as "meetingid", and on the
     * invitee's side joinMeeting decrypts it.
     */
    private String mEncryptlMeetingInfo;
    
    /**
     * These three values are handed to initMediaServer before register, both on dial and on join.
     */
    private String iceServer;
    private String authpwd;
    private String authnm;
    
    private LooperExecutor looperExecutor;
    private String mExtension;
    /**
     * Codes set in this class: 0 idle, 2 after dial, 5 after joinMeeting, 3 once the engine
     * reports activity 4, and 4 when the call ends or fails, just before switchToIdle puts it back
     * to 0. Most handlers return early at 0, so late events of a finished call are dropped.
     */
    private int mCurrCallState = 0; // 空闲
    /**
     * Set only when the call reaches state 3, so getMeetingProgressTime returns 0 while dialing.
     */
    private long mStartTime = 0;
    private boolean mCurrUserIsMute = false; // 当前登录用户语音通话是否已经静音
    private String mCallId; // 当前正在通话中的CallId
    /**
     * Reason sent with state 4 when the engine reports activity 0. hangup sets 0, the dial timer
     * sets the timeout code, and a failed register and switchToIdle set 1.
     */
    private int mHangupReason = 0;
    private long mLastDialTime = 0; // 最后一次主动呼叫时间
    private long mLastJoinTime = 0; // 最后一次加入会议时间
    
    /**
     * Kept so that cancelHttpRequest can stop a room request that is still in flight.
     */
    private Request getRoomRequest;
    
    private MeetingDao mMeetingDao;
    
    /**
     * Message codes for mHandler: call state, member state, the poll tick, and the sync result
     * that is ready to parse.
     */
    private static final int MSG_WHAT_EVENT_CALL_STATE = 1;
    private static final int MSG_WHAT_EVENT_USER_STATE = 2;
    private static final int MSG_WHAT_RK_GET_MEETING_INFO = 3;
    private static final int MSG_WHAT_RK_PARSE_MEETING_RESULT = 4;
    
    private DialTimer mDialTimer;
    /**
     * 300000 ms between meeting-info polls. A failed poll or unreadable data retries after a fifth
     * of this, 60000 ms.
     */
    private static final long TASK_INTERVAL_TIME = 5 * 60 * 1000; // 任务轮循的周期 5mins
    /**
     * In seconds; DialTimer multiplies it by 1000 and schedules after 15000 ms.
     */
    private static final int TASK_DIAL_TIME_OUT = 15; // 拨号超时限制 15s
    private static final int TASK_HANG_UP_TIME = 2 ; // 挂断时间 2s
    /**
     * Bound to the main looper, so state callbacks, member updates and sync parsing all run on the
     * main thread, whichever thread posted them.
     */
    private Handler mHandler = new Handler(RKCloud.getContext().getMainLooper(), new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_EVENT_CALL_STATE) {
                if (null != mCallStateCallBack) {
                    mCallStateCallBack.onCallStateCallback(msg.arg1, msg.arg2);
                }
            } else if (msg.what == MSG_WHAT_EVENT_USER_STATE) {
                @SuppressWarnings("unchecked")
                HashMap<String, String> confState = (HashMap<String, String>) msg.obj;
                String account = confState.get("userName");
                // The state arrives as text split out of a CNF command, so it is turned back into
                // an int here.
                int state = Integer.parseInt(confState.get("state"));
                processUserChanged(account, state);
            } else if (msg.what == MSG_WHAT_RK_GET_MEETING_INFO) {
                // A poll tick that fires after the call has ended does nothing and does not re-arm
                // itself, which ends the polling chain.
                if(mCurrCallState == 0){
                    return false;
                }
                syncMeetingInfo();
            } else if(msg.what == MSG_WHAT_RK_PARSE_MEETING_RESULT){
                parseMeetingInfos((String)msg.obj);
            } 
            return false;
        }
    });

    /**
     * processRecievedMsgs hands parsed invitations to this callback; while it is null, invitations
     * are parsed and then dropped.
     */
    public void setRKCloudMeetingInviteCallBack(RKCloudMeetingInviteCallBack rkCloudMeetingInviteCallBack){
        mInviteCallBack = rkCloudMeetingInviteCallBack;
    }

    /**
     * Private so that the instance can only come from getInstance or getInnerInstance.
     */
    private RKCloudMeetingManagerImpl() {
        mEngine = ZaldaViaJNI.getInstance();
    }

    /**
     * Returns the same object as getInnerInstance, but typed as the public manager.
     */
    public synchronized static RKCloudMeetingManager getInstance() {
        if (mInstance == null) {
            mInstance = new RKCloudMeetingManagerImpl();
        }
        return mInstance;
    }
    
    public synchronized static RKCloudMeetingManagerImpl getInnerInstance() {
        if (mInstance == null) {
            mInstance = new RKCloudMeetingManagerImpl();
        }
        return mInstance;
    }
    
    public void init(){
        // The AudioManager is created only once. The DAO is replaced on every call to init.
        if (null == mAudioManager) {
            mAudioManager = (AudioManager) RKCloud.getContext().getSystemService(Context.AUDIO_SERVICE);
        }
        mMeetingDao = new MeetingDao(RKCloud.getContext());
        
        // Stops an executor left by an earlier init, so repeated init leaves only one dispatcher
        // thread running.
        if(null != looperExecutor){
            looperExecutor.requestStop();
        }
        
        looperExecutor = new LooperExecutor();
        looperExecutor.setName("metting_call_event_dispatcher");
        looperExecutor.requestStart();
        
        // Registers this object under key 3 with RKCloud; unInit clears the same key.
        RKCloud.setMessageCallBack(3, this);
    }

    public void unInit(){
        // Message delivery is cut first, then the executor is stopped, then call state and audio
        // mode are reset.
        RKCloud.setMessageCallBack(3, null);
        if (null != looperExecutor) {
            looperExecutor.requestStop();
            looperExecutor = null;
        }
        
        switchToIdle();
    }

    @Override
    public void onMessageReceive(final ArrayList<String> messages) {
        // Processing runs on the executor, so pushed messages are handled in order with engine
        // events. The list is copied inside the task, and a null or empty list is ignored.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (messages == null || messages.size() <= 0) {
                    return ;
                }
                List<String> lists = new ArrayList<String>();
                lists.addAll(messages);
                processRecievedMsgs(lists) ;
            }
        }) ;
    }

    /**
     * 解析 Msg队列 ,目前只接受会议邀请类型消息
     * @param messages
     * 
     */
    private void processRecievedMsgs(List<String> messages) {
        RKCloudLog.d(TAG, "----------processRecievedMsgs--begin----------");
        // Each message is parsed as JSON on its own. Only type "INV" is kept. A message that
        // cannot be read, or that has no type, is logged and skipped without stopping the loop.
        // All invitations from one batch reach the callback in a single call, and only when there
        // is at least one.
        int length = messages.size();
        ArrayList<RKCloudMeetingInvitedInfoBean> invitedList = new ArrayList<RKCloudMeetingInvitedInfoBean>(length);
        
        String message = null;
        JSONObject jsonObject = null;
        RKCloudMeetingInvitedInfoBean bean = null;
        for(int i =0 ; i < length ; i++){
            message = messages.get(i);
            try{
                jsonObject = new JSONObject(message);
                String type = jsonObject.getString("type");
                if("INV".equals(type)){
                    bean  = RKCloudMeetingInvitedInfoBean.parseJson(message);
                    if(null != bean){
                        invitedList.add(bean);
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        if(null != mInviteCallBack && invitedList.size() > 0){
            mInviteCallBack.onInviteToMeeting(invitedList);
        }
        RKCloudLog.d(TAG, "----------processRecievedMsgs--end----------");
    }

    /**
     * 发起会议接口
     * 
     * @param meetingId 会议号
     * @param callback 呼叫状态回调
     */
    @Override
    public void dial(String meetingId, RKCloudMeetingStateCallBack callback) {
        RKCloudLog.d(TAG, "----------dial--begin----------");
        // An empty id, an id over 50 chars or a null callback ends here. A valid callback receives
        // state 4 with code 3; with a null callback nothing is reported.
        if (TextUtils.isEmpty(meetingId) || meetingId.length() > 50 || null == callback) {
            RKCloudLog.w(TAG, "dial--some params is error.");
            
            if (null != callback) {
                int errorCode = 3;
                callback.onCallStateCallback(4, errorCode);
            }
            return;
        }
        
        // If the SDK failed to initialize, the callback receives state 4 with code 4.
        if(!RKCloud.isSDKInitSuccess()){
            int errorCode = 4;
            RKCloudLog.w(TAG, "dial--SDK has not been initialized.");
            callback.onCallStateCallback(4, errorCode);
            return;
        }
        
        // A negative call number means the engine is free. Stale call state left from an earlier
        // call is reset before a new one begins.
        int callNo = mEngine.getCurrentCallno();
        if (callNo < 0) {
            if(mCurrCallState != 0){
                RKCloudLog.w(TAG, String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.", mCurrCallState));
                
                // 确保页面状态是空闲的
                switchToIdle() ;
            }
            
            // The callback, a fresh call id and state 2 are set, and state 2 is reported at once
            // on the caller's thread, before any network work.
            mCallStateCallBack = callback;
            mCallId = Util.createNewCallId();
            mIsInvitor = true  ;
            mCurrCallState = 2;
            // 切换接口内部状态后，进行回调
            callback.onCallStateCallback(mCurrCallState, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
            
            mLastDialTime = System.currentTimeMillis();
            
            // 开始拨号前，先清除会议中的数据，防止上一个会议数据影响
            mMeetingDao.clearAllDatas();
            
            // The engine listener is attached before the room request, because the register call
            // made in getRoom's callback replies through onEvent.
            mEngine.changeListener(this, RKCloud.getContext());
            // getRoom finishes asynchronously; dial returns right away, and later progress comes
            // only through the callback.
            getRoom(meetingId);
            RKCloudLog.d(TAG, "----------dial--end----------");
            return;
        }
        
        // In both busy cases the callback receives state 4, and the call already running is left
        // untouched.
        int errorCode = 0;
        if(mCurrCallState != 0){// 业务状态在会议中
            RKCloudLog.w(TAG, String.format("dial--curr time has meeting, iaxNo=%d, so return.", callNo));
            errorCode = 9 ;
        } else {// 业务状态在av通话中
            RKCloudLog.w(TAG, String.format("dial--curr time has av call, iaxNo=%d, so return.", callNo));
            errorCode = 8 ;
        }
        callback.onCallStateCallback(4, errorCode);
    }
    
    /**
     * 加入会议
     * @param invitedInfo : 邀请信息
     * @param callback ： 回调带instance
     */
    @Override
    public void joinMeeting(RKCloudMeetingInvitedInfoBean invitedInfo , RKCloudMeetingStateCallBack callback){
        // Joining skips the room request. The invitation's meeting id is decrypted back into the
        // room JSON that getRoom built on the inviter's side, and registration starts directly.
        RKCloudLog.d(TAG, "----------joinMeeting--begin----------");
        if(!RKCloud.isSDKInitSuccess()){
            if(null != callback){
                callback.onCallStateCallback(4, 4);
            }
            return;
        }
        if(null == invitedInfo || null == callback){
            RKCloudLog.w(TAG, "joinMeeting--some params is error.");
            if (null != callback) {
                int errorCode = 3;
                callback.onCallStateCallback(4, errorCode);
            }
            return;
        }
        String meetingId = invitedInfo.getMeetingId() ;
        if(!RKCloud.isSDKInitSuccess()){
            int errorCode = 4;
            RKCloudLog.w(TAG, "joinMeeting--SDK has not been initialized.");
            if(null != callback){
                callback.onCallStateCallback(4, errorCode);
            }
            return;
        }
        RKCloudLog.i(TAG, "----------------------------joinMeeting--meetingId="+meetingId);
        
        // If decryption returns null, the callback receives state 4 with code 3 and no call state
        // changes.
        String meetingFull = AESUtils.aesDecrypt(meetingId);
        
        if(meetingFull == null){
            RKCloudLog.w(TAG, "joinMeeting--meetingid is error.");
            int errorCode = 3;
            callback.onCallStateCallback(4, errorCode);
            return;
        }
        
        RKCloudLog.i(TAG, "----------------------------joinMeeting--meetingFull decrypted.");
        
        int callNo = mEngine.getCurrentCallno();
        if (callNo < 0) {
            if(mCurrCallState != 0){
                RKCloudLog.w(TAG, String.format("dial--iax is idle, but curr call state is %d, so need to reset call infos.", mCurrCallState));
                
                // 确保页面状态是空闲的
                switchToIdle() ;
            }
            
            try {
                JSONObject jsonObject = new JSONObject(meetingFull);

                // rs, prefix and room are required. If any is missing, the callback receives state
                // 4 with code 3 and the call state is not set.
                mRs = jsonObject.getString("rs");
                mPreFix = jsonObject.getString("prefix");
                mMeetingId = jsonObject.getString("room");
                // tls and tcp fall back to defaults when the invitation lacks them. Only the tcp
                // port is used, for register and realDial.
                mTlsPort = jsonObject.optInt("tls", 5063);
                mTcpPort = jsonObject.optInt("tcp", 5062);
                
                iceServer = jsonObject.optString("ice", "203.0.113.10:3567");
                authnm = jsonObject.optString("authnm", "AUTH_NAME_PLACEHOLDER");
                authpwd = jsonObject.optString("authpwd", "AUTH_PASSWORD_PLACEHOLDER");
            } catch (JSONException e) {
                RKCloudLog.w(TAG, "joinMeeting--meeting info is error.");
                int errorCode = 3;
                callback.onCallStateCallback(4, errorCode);
                return;
            }
            
            mCallStateCallBack = callback;
            mIsInvitor = false;
            // Keeping the received encrypted text lets an invitee forward the same meetingid
            // through inviteAttendees.
            mEncryptlMeetingInfo = meetingId; // 存储一次已经ok了的信息
            mRoomId = mPreFix + mMeetingId ;
            mCallId = Util.createNewCallId(); // 必须保证是唯一的哦。
            mCurrCallState = 5;// 加入者直接定义为WAITSPEED
            
            mLastJoinTime = System.currentTimeMillis();
            
            mExtension = invitedInfo.getExtension() ;
            // 切换接口内部状态后，进行回调
            callback.onCallStateCallback(mCurrCallState, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
            
            // 开始拨号前，先清除会议中的数据，防止上一个会议数据影响
            mMeetingDao.clearAllDatas();
            
            // 定时拨号15s
            mDialTimer = new DialTimer();
            // The timer starts before register, so its 15 seconds cover registration, SDP
            // gathering and call setup. If the call has not connected by then, the timer hangs up
            // with the timeout reason.
            mDialTimer.start();
            
            mEngine.initMediaServer(iceServer, authnm, authpwd);
            mEngine.changeListener(this, RKCloud.getContext());
            mEngine.setcallerid(RKCloud.getUserName(), RKCloud.getUid());
            
            // The server address is rs and the tcp port joined with a colon; for example, "h" and
            // 5062 give "h:5062". The reply comes back as a registration event checked against
            // mRegid.
            mRegid = mEngine.register(mCallId, RKCloud.getUid(), RKCloud.getPwd(), mRs + ":"+ mTcpPort);
            RKCloudLog.d(TAG, "----------joinMeeting--end----------");
            return;
        }
        
        int errorCode = 0;
        // Same busy handling as dial: state 4 with code 9 or 8, and the running call is untouched.
        if(mCurrCallState != 0){// 业务状态在会议中
            RKCloudLog.w(TAG, String.format("joinMeeting--curr time has meeting, iaxNo=%d, so return.", callNo));
            errorCode = 9 ;
        } else {// 业务状态在av通话中
            RKCloudLog.w(TAG, String.format("joinMeeting--curr time has av call, iaxNo=%d, so return.", callNo));
            errorCode = 8 ;
        }
        callback.onCallStateCallback(4, errorCode);
        return;
    }
    
    @Override
    public void inviteAttendees(List<String> attendees, String extension, final RKCloudMeetingRequestCallBack requestCallBack) {
        RKCloudLog.d(TAG, "----------inviteAttendees--begin----------");
        if(!RKCloud.isSDKInitSuccess()){
            if(null != requestCallBack){
                requestCallBack.onFailed(4);
            }
            return;
        }
        
        // Inviting is allowed only in state 3, after the call has connected. A caller who is still
        // dialing or joining gets MEETING_CONF_NOT_EXIST.
        if(mCurrCallState != 3){
           RKCloudLog.w(TAG, "inviteAttendees()--end, reason: You are not in meeting, can not invite other attendee.");
           if(null != requestCallBack){
               requestCallBack.onFailed(RKCloudMeetingErrorCode.MEETING_CONF_NOT_EXIST);
           }
           return ;
        }
        
        // A null or empty list, or an extension over 500 chars, fails with 3. A null or empty
        // extension is allowed and is sent as "".
        if(null == attendees || attendees.size() == 0 || (!TextUtils.isEmpty(extension) && extension.length() > 500)){
            RKCloudLog.w(TAG, "inviteAttendees()--end, reason: Some params are empty or beyond length.");
            if(null != requestCallBack){
                requestCallBack.onFailed(3);
            }
            return;
        }
        
        int length = attendees.size();
        List<String> checkAccounts = new ArrayList<String>(length);
        for(String acc : attendees){
            // Each account is trimmed and lowercased with Locale.US, so the device locale cannot
            // change the case mapping. An entry that is empty, over 50 chars, equal to the user's
            // own name ignoring case, or a repeat after this normalizing fails the whole call with
            // 3, and nothing is sent. Example: ["Bob", " bob "] fails on the second entry.
            acc = acc.trim().toLowerCase(Locale.US);
            if(acc.length() <= 0 || acc.length() > 50 
            || acc.equalsIgnoreCase(RKCloud.getUserName()) || checkAccounts.contains(acc)){
                RKCloudLog.w(TAG, "inviteAttendees()--end, reason: some account is empty, or repeat, or contain yourself.");
                if(null != requestCallBack){
                    requestCallBack.onFailed(3);
                }
                return;
            }
            checkAccounts.add(acc);
        }
        StringBuilder sb = new StringBuilder();
        for(String aID : checkAccounts){
            if(!TextUtils.isEmpty(aID)) {
                sb.append(aID).append(",");
            }
        }
        
        // The stored extension is replaced before the request is sent, so getMeetingInfo shows it
        // even if the push fails.
        mExtension = extension ;
        
        try {
            // This payload has the shape processRecievedMsgs reads on the receiving side.
            // "meetingid" carries the encrypted room data, and "time" is in whole seconds.
            JSONObject jo = new JSONObject();
            jo.put("type", "INV");
            jo.put("src", RKCloud.getUid());
            jo.put("srcname", RKCloud.getUserName());
            jo.put("meetingid", mEncryptlMeetingInfo);
            jo.put("extension", extension == null ? "" : extension);
            jo.put("time", System.currentTimeMillis() / 1000);
            
            Request req = new Request(MeetingHttpRequestType.MULTI_VOICE_PUSH_MSG, RKCloud.getAPIHost(),
                    MeetingHttpRequestUrl.PUSH_MESSAGE);
            req.method = Request.Method.POST ;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("dest", sb.deleteCharAt(sb.length()-1).toString());
            params.put("text", jo.toString());
            params.put("type", "INV");
            req.params = params;
            // The result is passed straight to requestCallBack from HttpCallback, without going
            // through mHandler. Any non-zero result code is reported as 1.
            req.mHttpCallback = new HttpCallback() {
                @Override
                public void onThreadResponse(Result result) {
                    if(result.getResultCode() == 0){ // 发送成功
                        if(null != requestCallBack){
                            requestCallBack.onSuccess(null);
                        }
                    } else {
                        int errorCode = 1;
                        RKCloudLog.d(TAG, String.format("inviteAttendees()--end, operation fail errorcode =%s", errorCode));
                        if(null != requestCallBack){
                            requestCallBack.onFailed(errorCode);
                        }
                    }
                }
    
                @Override
                public void onThreadProgress(Progress progress) {
                }
            };
            RKCloud.multiVoiceRequest(req);
            
            RKCloudLog.i(TAG, String.format("inviteAttendees--invitor send inv message, rs=%s roomid=%s", mRs, mRoomId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RKCloudLog.d(TAG, "----------inviteAttendees--end----------");
    }
    
    @Override
    public RKCloudMeetingInfo getMeetingInfo(){
        RKCloudLog.d(TAG, "----------getMeetingInfo--begin----------");
        // Returns null when idle. Otherwise each call returns a fresh object with a snapshot of
        // the current state and extension.
        if (mCurrCallState == 0){
            RKCloudLog.d(TAG, "getMeetingInfo--- mCurrCallState has idle");
            return null;
        }
        RKCloudMeetingInfo obj = new RKCloudMeetingInfoImpl() ;
        obj.callState = mCurrCallState;
        obj.extension = mExtension ;
        RKCloudLog.d(TAG, "----------getMeetingInfo--end----------");
        return obj;
    }
    
    @Override
    public long getMeetingProgressTime() {
        // Before the call connects there is no start time yet.
        if (mCurrCallState == 0 || mStartTime == 0) {
            return 0;
        }
        return (System.currentTimeMillis() - mStartTime)/1000;
    }
    
    @Override
    public Map<String, RKCloudMeetingUserBean> getAttendeeInfos() {
        // Returns an empty new map when idle rather than reading the DAO.
        if(mCurrCallState == 0){
            return new HashMap<String, RKCloudMeetingUserBean>();
        }
        return mMeetingDao.queryAllUserBeans();
    }
    
    /** 向会议室服务器申请roomid，rs */
    private void getRoom(String meetingId) {
        // Posts type "1" and the meeting id. On result 0 it reads the room data, rebuilds it as
        // JSON, encrypts it for invitations, sets up the media server, starts the dial timer and
        // registers. Any other result reports state 4 with code 1 and goes idle.
        RKCloudLog.d(TAG, "----------getRoom--begin----------");
        getRoomRequest = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM, RKCloud.getAPIHost(),
                MeetingHttpRequestUrl.GET_ROOM_URL);
        getRoomRequest.params = new HashMap<String, String>();
        getRoomRequest.params.put("type", "1");
        getRoomRequest.params.put("room", meetingId);

        getRoomRequest.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadResponse(Result result) {
                if (result.getResultCode() == 0) {
                    JSONObject content = new JSONObject();
                    try {
                        JSONObject jsonobject = new JSONObject(result.getJsonResult());
                        // tls has no default here and reads as 0 when absent, while tcp defaults
                        // to 5062.
                        mTlsPort = jsonobject.optInt("tls");
                        mRs = jsonobject.getString("rs");
                        mPreFix = jsonobject.getString("prefix");
                        mMeetingId = jsonobject.getString("room");
                        mRoomId = mPreFix+ mMeetingId;
                        
                        mTcpPort = jsonobject.optInt("tcp", 5062);
                        iceServer = jsonobject.optString("ice", "203.0.113.10:3567");
                        authnm = jsonobject.optString("authnm", "AUTH_NAME_PLACEHOLDER");
                        authpwd = jsonobject.optString("authpwd", "AUTH_PASSWORD_PLACEHOLDER");
                        
                        // The keys written here are the ones joinMeeting reads after decrypting,
                        // so invitees get the same rs, ports and media settings. wss is only
                        // carried along, with a default of 4443.
                        content.put("rs", mRs) ;
                        content.put("ice", iceServer);
                        content.put("authnm", authnm);
                        content.put("authpwd", authpwd);
                        content.put("prefix", mPreFix) ;
                        content.put("room", mMeetingId) ;
                        content.put("tls", mTlsPort) ;
                        content.put("tcp", mTcpPort);
                        content.put("wss", jsonobject.optInt("wss", 4443));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    RKCloudLog.w(TAG, "roomInfo : rs=" + mRs + ", ice=" + iceServer + ", prefix=" + mPreFix + ", room=" + mMeetingId + ", tls=" + mTlsPort + ", tcp=" + mTcpPort);
                    mEncryptlMeetingInfo = AESUtils.aesEncrypt(content.toString()) ;
                    
                    mEngine.initMediaServer(iceServer, authnm, authpwd);
                    mEngine.setcallerid(RKCloud.getUserName(), RKCloud.getUid());
                    
                    mDialTimer = new DialTimer();
                    mDialTimer.start();
                    
                    // As in joinMeeting, the dial timer is already running before registration
                    // starts.
                    mRegid = mEngine.register(mCallId, RKCloud.getUid(), RKCloud.getPwd(), mRs + ":"+ mTcpPort);
                } else {
                    RKCloudLog.w(TAG, "dial--get room error, errorcode:" + result.getResultCode());
                    
                    // The failure goes through mHandler, so the app sees it on the main looper.
                    sendCallStateMessage(4, 1);
                    switchToIdle();
                }
            }

            @Override
            public void onThreadProgress(Progress progress) {
            }
        };
        RKCloud.multiVoiceRequest(getRoomRequest);
        RKCloudLog.d(TAG, "----------getRoom--end----------");
    }
    
    private void syncMeetingInfo(){
        RKCloudLog.d(TAG, "----------syncMeetingInfo--begin----------");
        // Nothing is sent once switchToIdle has cleared mMeetingId, and nothing re-arms, so
        // polling stops.
        if(TextUtils.isEmpty(mMeetingId)){
            return;
        }
        Request req = new Request(MeetingHttpRequestType.MULTI_VOICE_GET_ROOM_INFO,
                RKCloud.getAPIHost(), MeetingHttpRequestUrl.GET_MEETINGINFO_URL);

        req.params = new HashMap<String, String>();
        req.params.put("room", mMeetingId);

        req.mHttpCallback = new HttpCallback() {
            @Override
            public void onThreadResponse(Result result) {
                if (result.getResultCode() == 0) {
                    // If the call ended while the request was out, this returns without re-arming
                    // the poll.
                    if(mCurrCallState == 0) return;
                    try {
                        JSONObject jsonobject = new JSONObject(result.getJsonResult());
                        RKCloudLog.d(TAG, "syncMeetingInfo---get meeting info--content:" + jsonobject.getString("result"));
                        Message msg = mHandler.obtainMessage(); 
                        msg.what = MSG_WHAT_RK_PARSE_MEETING_RESULT ;
                        // The "result" field is itself JSON text. It is parsed later by
                        // parseMeetingInfos on the main thread, which schedules the next poll.
                        msg.obj = jsonobject.getString("result") ;
                        msg.sendToTarget();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A failed sync is tried again sooner, as parseMeetingInfos does for data it cannot read.
                mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, TASK_INTERVAL_TIME/5);
            }

            @Override
            public void onThreadProgress(Progress progress) {

            }
        };

        RKCloud.multiVoiceRequest(req);
        RKCloudLog.d(TAG, "----------syncMeetingInfo--end----------");
    }
    
    
    
    /**
     * 会议成员状态变更更新
     * @param account
     * @param state
     */
    private void processUserChanged(String account, int state) {
        //更新到 Dao
        if (1 == state) {
            // State 1 adds a DAO row that holds only the account.
            RKCloudMeetingUserBeanImpl bean = new RKCloudMeetingUserBeanImpl();
            bean.setAttendeeAccount(account);
            mMeetingDao.addUser(bean);
        } else if (2 == state) {
            // State 2 deletes the member's row.
            mMeetingDao.delUser(account);
        } else if (4 == state || 3 == state) {
            ContentValues cv = new ContentValues();
            // States 3 and 4 set is_mute to 0 and 1 respectively. The local mute flag follows only
            // the user's own account, matched ignoring case.
            cv.put("is_mute", 4 == state ? 1 : 0);
            
            mMeetingDao.updateUser(account, cv);
            if(account.equalsIgnoreCase(RKCloud.getUserName())){ // 如果是自己的mute通知才重置
                mCurrUserIsMute = (4 == state);
            }
        }
        
        //执行回调 更新ui
        if (null != mCallStateCallBack) {
            // The callback receives every state, including ones that change no row.
            mCallStateCallBack.onConfMemberStateChangeCallBack(account, state);
        }
    }
    
    private void parseMeetingInfos(String meetingInfo) {
        // Builds the full member list from the server's JSON and replaces the DAO contents with
        // it. It always puts the current user first, then schedules the next poll.
        RKCloudLog.d(TAG, "----------parseMeetingInfos--begin----------");
        boolean hasCurrAccount = false;
        boolean hasMeetingInfo = true;
        List<RKCloudMeetingUserBeanImpl> attendees = null;
        try {
            JSONObject obj = new JSONObject(meetingInfo);

            String srcUid =  obj.has("uid") ? obj.getString("uid") : "";
            String srcAccount = obj.has("un") ? obj.getString("un") : "";
            int cnflock = obj.has("cnflock") ? obj.getInt("cnflock") : 0;
            int cnfmute = obj.has("cnfmute") ? obj.getInt("cnfmute") : 0;
            int cnfstatus = obj.has("cnfstatus") ? obj.getInt("cnfstatus") : 0;
            String cnfid =  obj.has("cnfid") ? obj.getString("cnfid") : "";
            // If "mbs" is absent, new JSONArray("") throws. The catch then marks the data
            // unreadable, so the list holds only the current user and the next poll comes after
            // 60000 ms.
            JSONArray usersJsonArr = new JSONArray(obj.has("mbs") ? obj.getString("mbs") : "");
            int length = usersJsonArr.length();
            if(length > 0 ) {
                attendees = new ArrayList<RKCloudMeetingUserBeanImpl>(length);
                for(int i = 0 ; i < length ; i++){
                    JSONObject item  = new JSONObject(usersJsonArr.getJSONObject(i).toString());
                    RKCloudMeetingUserBeanImpl bean = new RKCloudMeetingUserBeanImpl();
                    
                    bean.uid = item.has("uid") ? item.getString("uid") : "";
                    bean.setAttendeeAccount(item.has("un") ? item.getString("un") : "");
                    bean.role = item.has("role") ? item.getInt("role") : 0;
                    bean.state = item.has("ste") ? item.getInt("ste") : 0;
                    // A member counts as muted when its "ste" is 4, matching the mute state that
                    // CNF commands carry.
                    bean.setMute(4 == bean.state);
                    
                    // The current user's entry is moved to index 0, ahead of the other members.
                    if(bean.getAttendeeAccount().equalsIgnoreCase(RKCloud.getUserName())){
                        hasCurrAccount = true;
                        attendees.add(0, bean);
                    } else {
                        attendees.add(bean);
                    }
                    
                }
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "parseMeetingInfos--exception info=" + e.getMessage());
            hasMeetingInfo = false;
        }
        if(null == attendees){
            attendees = new ArrayList<RKCloudMeetingUserBeanImpl>();
        }
        // If the server list left out the current user, an entry is added at the head from the
        // local uid, name and mute flag, so the DAO always contains the current user.
        if(!hasCurrAccount){ // 如果接口返回的list中不包含当前账号，则添加
            RKCloudMeetingUserBeanImpl bean = new RKCloudMeetingUserBeanImpl();
            bean.uid = RKCloud.getUid();
            bean.setAttendeeAccount(RKCloud.getUserName());
            bean.role = 0;
            bean.setMute(mCurrUserIsMute);
            
            attendees.add(0,bean);
        }
        
        // The stored members are replaced with this list, and the app is told to re-read them.
        mMeetingDao.syncAllUserInfos(attendees);
        if (null != mCallStateCallBack) {
            mCallStateCallBack.onConfStateSYNCallBack();
        }
        
        // The next poll comes after 300000 ms normally, or 60000 ms after a parse failure.
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, hasMeetingInfo ? TASK_INTERVAL_TIME: TASK_INTERVAL_TIME/5);// 无法解到数据就改为300/5
        RKCloudLog.d(TAG, "----------parseMeetingInfos--end----------");
    }
    
    /**
     * callBack 扩展
     * @param state
     * @param stateReason
     */
    private void sendCallStateMessage(int state, int stateReason){
        // Lets executor, timer and HTTP threads deliver state changes. The handler calls
        // onCallStateCallback(state, reason) on the main looper.
        Message msg =  mHandler.obtainMessage();
        msg.what = MSG_WHAT_EVENT_CALL_STATE ;
        msg.arg1 = state ;
        msg.arg2 = stateReason ;
        msg.sendToTarget();
    }
    
    private void switchToIdle(){
        // Used both when a new dial or join finds stale state and when a call ends. The reason is
        // reset to 1, so a later end with no reason set reports 1.
        mExtension = null ;
        mHangupReason = 1;
        mCurrCallState = 0;
        mStartTime = 0;
        mIaxNo = -1;
        mIsInvitor = false;
        mRs = null;
        mRoomId = null;
        mMeetingId = null;
        mPreFix = null;
        mCurrUserIsMute = false;
        mEncryptlMeetingInfo = null;
        
        // The DAO is cleared, the dial timer stopped, audio mode restored and pending polls
        // removed, so nothing from this call runs after it.
        mMeetingDao.clearAllDatas();
        
        mLastDialTime = 0;
        mLastJoinTime = 0;
        
        if(null != mDialTimer){
            mDialTimer.stop();
            mDialTimer = null ;
        }
        
        setAudioMode(false);
        
        mHandler.removeMessages(MSG_WHAT_RK_GET_MEETING_INFO);
    }
    
    /**
     * 响应呼叫结果  连接对端
     *  @param roomid 房间号
     *  @param rsHost 服务器地址
     *  @param user 用户信息
     *  @param sdp sdp信息
     */
    private void realDial(final String roomid, final String rsHost, final String user, final String sdp) {
        RKCloudLog.d(TAG, "----------realDial--begin----------");
        // dail runs on the executor, and its result becomes mIaxNo, which hangup and mute use
        // afterward.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String cmd1="/nortp";
                mIaxNo = mEngine.dail(roomid, rsHost, user, mCallId, cmd1, sdp);
                RKCloudLog.d(TAG, String.format("dial--roomid=%s,rsHost=%s,user=%s,cid=%s, iaxno=%s", roomid, rsHost, RKCloud.getUid(), cmd1, mIaxNo));
              }
        });
        RKCloudLog.d(TAG, "----------realDial--end----------");
    }
    
    private void cancelHttpRequest(){
        // Only the room request is cancelled; sync and invite requests already sent still
        // complete.
        if(null != getRoomRequest){
            getRoomRequest.cancelRequest();
            getRoomRequest = null ;
        }
    }

    /**
     * 挂断电话
     */
    @Override
    public void hangup() {
        RKCloudLog.d(TAG,"----------hangup--begin----------");
        // Cancelling first stops a pending room request from registering after the hangup. The
        // engine hangup is queued with reason 0, and the end itself is reported once the engine
        // sends activity 0.
        cancelHttpRequest();
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RKCloudLog.d(TAG, String.format("hangup--iaxno=%s", mIaxNo));
                mHangupReason = 0 ;
                mEngine.hangup(mIaxNo);
            }
        });
        RKCloudLog.d(TAG,"----------hangup--end----------");
    }

    @SuppressWarnings("unused")
    private void hold(final boolean hold) {
        if (-1 == mIaxNo) {
            return;
        }
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (-1 != mIaxNo) {
                    RKCloudLog.d(TAG, String.format("hold--iaxno=%s, holdstatus=%s", mIaxNo,hold));
                    mEngine.hold(mIaxNo, hold? 1 : 0);
                }
            }
        });
    }

    /**
     *  是否静音
     */
    @Override
    public void mute(boolean isMute) {
        RKCloudLog.d(TAG,"----------mute--begin----------");
        // A call number is needed first. This only sends the CNF text with the user's uid; the
        // local mute flag and DAO change later, when a state 3 or 4 command for the user comes
        // back through processConfEvent.
        if (-1 == mIaxNo) {
            return;
        }
        
        String cmd = null ;
        if(isMute){
            cmd = String.format("CNF MUTE %s", RKCloud.getUid()) ;
        } else {
            cmd = String.format("CNF UNMUTE %s", RKCloud.getUid()) ;
        }
       
        mEngine.SendText(mIaxNo, cmd);
        RKCloudLog.d(TAG, String.format("mute--mutestatus:%s, cid:%s", isMute, cmd));
        RKCloudLog.d(TAG,"----------mute--end----------");
    }
    
    /**
     * One-shot timer made for each dial or join. It fires on the Timer's own thread unless stopped
     * when the call connects or goes idle. When it fires, it sets the timeout reason and hangs up
     * mIaxNo, and that reason is reported when the engine then sends activity 0.
     */
    private class DialTimer{
        private Timer timer = null;
        public DialTimer(){}

        public void start() {
            RKCloudLog.d(TAG, "start---dialtimer schedule begin") ;
            timer = new Timer();
            timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        RKCloudLog.i(TAG, "start---dialtimer schedule run") ;
                        mHangupReason = RKCloudMeetingErrorCode.MEETING_CONF_DIAL_TIMEOUT ;
                        mEngine.hangup(mIaxNo);
                    }
                }, TASK_DIAL_TIME_OUT*1000);
            RKCloudLog.d(TAG, "start---dialtimer schedule end") ;
        }
        
        public void stop() {
            // A cancelled Timer cannot be restarted, which is why every attempt creates a new
            // DialTimer.
            timer.cancel();
            RKCloudLog.d(TAG, "stop---dialtimer cancle") ;
        }
    }
    
    @Override
    public void onEvent(final int type, final String jsonString) {
        // Every engine event is queued onto the executor. Events are therefore handled one at a
        // time, in arrival order, on the same thread as realDial and hangup.
        looperExecutor.execute(new Runnable() {
            @Override
            public void run() {
                RKCloudLog.i(TAG, String.format("onEvent--type=%s, json=%s", type, jsonString));
                switch (type) {
                case EventStatus.EVENT_REGISTRATION:
                    processRegisterEvent(jsonString);
                    break;
                case EventStatus.EVENT_STATE:
                    procesStateEvent(jsonString);
                    break;
                case EventStatus.EVENT_CONTROL:// 命令
                    processConfEvent(jsonString);
                    break;
                case EventStatus.EVENT_GATHER_SDP:// 命令
                    // Gathered SDP completes the data realDial needs: the room id, "rs:tcp", and
                    // "uid:pwd" as the user.
                    realDial(mRoomId, mRs + ":"+ mTcpPort, RKCloud.getUid() + ":" + RKCloud.getPwd(), jsonString);
                    break;
                default:
                    break;
                }
            }
        });
    }
    
    /**
     * 注册回调处理回调
     * @param eventStr
     */
    private void processRegisterEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");
        
        // Replies that arrive after the call has gone idle are ignored.
        if(mCurrCallState == 0){
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }
        RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + eventStr);
        try {
            JSONObject obj = new JSONObject(eventStr);
            // A missing id reads as 0, which fails the check unless mRegid is also 0.
            int id = obj.optInt("id");
            if(id != mRegid){
                RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : " +id+", regId : "+ mRegid);
                return;
            }
            int reply = obj.getInt("reply");
            // Reply 0 goes on to createOffer. The SDP that arrives through the EVENT_GATHER_SDP
            // case then feeds realDial. Any other reply hangs up with reason 1.
            if (reply == 0) {
                mEngine.createOffer(false);
            } else {
                RKCloudLog.w(TAG, "register failed.");
                mHangupReason = 1 ;
                mEngine.hangup(mIaxNo) ;
            }
        } catch (Exception e) {
            RKCloudLog.e(TAG, "register json error." + e.getMessage(), e);
        }
        RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
    }
    
    /**
     * 呼叫状态回调处理回调
     * @param eventStr
     */
    private void procesStateEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");
        if(mCurrCallState == 0){
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }
        RKCloudLog.d(TAG, "procesStateEvent--eventcontent=" + eventStr);
        // Square brackets become ^ and * before parsing, so the text is read with no JSON arrays.
        // Only activity and callNo are taken from it.
        eventStr = eventStr.replace("[", "^");
        eventStr = eventStr.replace("]", "*");
        
        int curState ;
        try {
            JSONObject obj = new JSONObject(eventStr);
            curState = obj.getInt("activity");
            // mIaxNo is refreshed from every state event, so later hangup and mute calls target
            // the engine's current call number.
            mIaxNo = obj.getInt("callNo");
            switch (curState) {
            case 0: // 空闲
                // Activity 0 ends the call: state 4 is reported with the stored reason, then
                // everything returns to idle.
                cancelHttpRequest();
                mCurrCallState = 4 ;
                sendCallStateMessage(mCurrCallState, mHangupReason);
                switchToIdle();
                break;
            case 4: // 通话中
                    // 取消拨号定时器
                    if(mDialTimer!=null){
                        mDialTimer.stop();
                        mDialTimer = null;
                    }
                    
                    setAudioMode(true);
                    
                    mHangupReason = 0 ;
                    mStartTime = System.currentTimeMillis();
                    mCurrCallState = 3 ;
                    sendCallStateMessage(mCurrCallState, RKCloudMeetingErrorCode.MEETING_CONF_NO_REASON);
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_RK_GET_MEETING_INFO, 500L);
                break;
            default:
                break;
            }
            if(mCurrCallState == 4){
                switchToIdle();
            }
        } catch (Exception e) {
            RKCloudLog.i(TAG, "procesStateEvent--exception info=" + e.getMessage());
            // Any failure while reading a state event ends the call with state 4 and reason 1.
            sendCallStateMessage(4, 1);
            switchToIdle();
        }
        RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
    }

    /**
     * 内部Iax Log日志回调处理
     * @param eventStr
     */
    private void processLogEvent(String eventStr) {
        RKCloudLog.i(TAG, "IAX LOG: " + eventStr);
    }
    
    /**
     * cnf信令回调处理
     * @param cmdContent 
     */
    private void processConfEvent(String cmdContent) {
        RKCloudLog.d(TAG, "----------processConfEvent--begin----------");
        // Conference commands that arrive after the call has gone idle are ignored.
        if(mCurrCallState == 0){
            RKCloudLog.d(TAG, "processConfEvent--current call status has idle.");
            return;
        }
        
        RKCloudLog.d(TAG, "processConfEvent--content:" + cmdContent);
        
        try {
            JSONObject jsonObject = new JSONObject(cmdContent);
            String info = jsonObject.getString("info");
            // Only "CNF" text is used. It is split on single spaces, and tokens 4 and 5 are read
            // as account and state; for example, "CNF a b c alice 4" gives alice and "4".
            if (info.startsWith("CNF")) {
                String[] cmd = info.split(" ");
                //接受 服务器发来的指令之后的回调
                if (null != mCallStateCallBack) {
                    HashMap<String, String> confState = new HashMap<String, String>();
                    confState.put("userName", cmd[4]);
                    confState.put("state", cmd[5]);
                    
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_WHAT_EVENT_USER_STATE ;
                    msg.obj = confState;
                    mHandler.sendMessage(msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RKCloudLog.d(TAG, "----------processConfEvent--end----------");
    }
    
    /**
     * 仅设置音频播放模式
     * 
     * @param isSet
     */
    private void setAudioMode(boolean isSet) {
        // true, at connect: speaker off, and the mode from AVAudioUtils is set only if it differs.
        // false, in switchToIdle: MODE_NORMAL with speaker off. Both use mAudioManager, which init
        // creates.
        if (isSet) {
            mAudioManager.setSpeakerphoneOn(false);
            
            int audioMode = AVAudioUtils.getAudioMode() ;
            if(mAudioManager.getMode() != audioMode){
                mAudioManager.setMode(audioMode);
            }
        } else {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(false);
        }
    }
    
}
