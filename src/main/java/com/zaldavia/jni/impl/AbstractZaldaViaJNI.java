/*
 * Bridges the public call facade to a SIP native layer and a WebRTC peer connection, keeping every
 * per-call value in one shared CallInfo. A typical caller flow is initialize, initMediaServer
 * (which wipes CallInfo), setVideoDisplay and ConfigVideo, register, createOffer or createAnswer,
 * then dail or answer, and finally hangup. dail, answer and hangup run on the "rk_native_thread"
 * looper, while register, createOffer and the video methods run on the calling thread. Results go
 * back to the StatusListener as JSON with "activity" and "callNo" through the notify helpers, and
 * the shared CallInfo is guarded by synchronizing on it in hangup, answer and getCurrentCallno.
 */
package com.zaldavia.jni.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.sipjni.ZaldaViaSipJNI;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.PeerConnectionParameters;
import org.appspot.apprtc.SignalingParameters;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Keeps all per-call state in one CallInfo. Setup and teardown run on the "rk_native_thread"
 * looper, and SIP callbacks arrive through ZaldaViaSipJNI.StatusListener.
 */
public abstract class AbstractZaldaViaJNI extends ZaldaViaJNI implements ZaldaViaSipJNI.StatusListener {
	// class name
	protected String TAG  = getClass().getSimpleName();

	/**
	 * Single mutable record for the current call; every method reads and writes it directly, so
	 * only one call is tracked at a time.
	 */
	protected CallInfo callInfo;
	/**
	 * Reads capture size, frame rate and the video flag from callInfo at the moment of the call,
	 * so ConfigVideo must run before the peer connection is created to take effect; the codecs are
	 * fixed to VP8 and OPUS.
	 */
	protected PeerConnectionParameters getPeerConnectionParameters() {
		return new PeerConnectionParameters(callInfo.isVideoCall, callInfo.viedeoCaptureWidth, callInfo.viedeoCaptureHeight,
				callInfo.captureFrameRate, 0,
				"VP8", 0, "OPUS");
	}

	/**
	 * Serial worker thread; dail, hangup and answer post to it, so these steps run one after
	 * another in posting order.
	 */
	protected LooperExecutor looperExecutor;

	public CallInfo getCallInfo() {
		return callInfo;
	}

	// event callback
	protected ConnectionEvent peerConnectionEvent;

	// context and SIP JNI
	protected Context context;
	protected ZaldaViaSipJNI zaldaViaSipJni;
	protected ZaldaViaJNI.StatusListener listener;

	/**
	 * Starts the worker thread right away, so work posted by dail or hangup has a thread to run
	 * on.
	 */
	protected AbstractZaldaViaJNI() {
		callInfo = new CallInfo();
		looperExecutor = new LooperExecutor();
		looperExecutor.setName("rk_native_thread");
		looperExecutor.requestStart();

	}

	/**
	 * Guards both lazy creation of the SIP instance and the one-time rk_initialize; once set it is
	 * never cleared in this class.
	 */
	protected AtomicBoolean isInit = new AtomicBoolean(false);
	/**
	 * jni相关的初始化
	 */
	private void initializeVe() {
		// The lock makes the null check plus assignment and the flag test plus set atomic, so two
		// threads calling register and setcallerid cannot initialize twice.
		synchronized (isInit) {
			if (zaldaViaSipJni == null) {
				zaldaViaSipJni = ZaldaViaSipJNI.getInstance();
			}

			if(!isInit.get()) {
				isInit.set(true);
				RKCloudLog.i(TAG, "--rk_initialize-");
				zaldaViaSipJni.rk_initialize(this);
			}
		}
	}

	/**
	 * This only makes sure zaldaViaSipJni is non-null. It neither clears isInit nor calls into the
	 * native layer.
	 */
	protected void unInitializeVe() {
		synchronized (isInit) {
			if (zaldaViaSipJni == null) {
				zaldaViaSipJni = ZaldaViaSipJNI.getInstance();
			}
		}
	}

	@Override
	public boolean initialize(
			ZaldaViaJNI.StatusListener stateListener, Context context) {
		// A null listener or context leaves the previous one in place instead of clearing it;
		// changeListener follows the same rule.
		if (stateListener != null) {
			this.listener = stateListener;
		}
		
		if (context != null) {
			// Keeps the application context rather than an Activity, so the long-lived singleton
			// does not hold a short-lived screen.
			this.context = context.getApplicationContext();
		}
		return true;
	}

	@Override
	public void initMediaServer(final String iceServer, final String iceUser, final String icePwd) {
		// Resets every CallInfo field first, including renderers, capture size and regId, so
		// setVideoDisplay, ConfigVideo and register must be called after this, not before.
		callInfo.clear();
		callInfo.iceServer = iceServer;
		callInfo.iceUser = iceUser;
		callInfo.icePwd = icePwd;
	}
	
	@Override
	public int setVideoDisplay(SurfaceViewRenderer local, SurfaceViewRenderer render) {

		callInfo.localRender = local;
		callInfo.remoteRender = render;
		return 0;
	}
	

	
	/**
	 * 更改监听器
	 *
	 * @param stateListener
	 * @param context
	 * @return
	 */
	@Override
	public boolean changeListener(
			ZaldaViaJNI.StatusListener stateListener, Context context) {
		if (stateListener != null) {
			this.listener = stateListener;
		}
		
		if (context != null) {
			this.context = context.getApplicationContext();
		}
		
		return true;
	}
	
	/**
	 * 注册
	 *
	 * @param callId
	 * @param account
	 * @param password
	 * @param host
	 * @return
	 */
	@Override
	public int register(String callId, String account,
			String password, String host) {
		// Uses a fixed keepalive of 30 for every public registration.
		return register(callId, account, password, host, 30);
	}
	
	private int register(String callId, String account,
			String password, String host, int keepalive) {
		RKCloudLog.i(TAG, String.format("--register--callId : %s, uid : %s, host : %s，keepalive : %d--", callId, account, host, keepalive));
		callInfo.callId = callId;
		callInfo.signalServer = host;
		callInfo.callerId = account;
		callInfo.callerPwd = password;
		initializeVe();

		String[] serverstr = host.split(":");
		// Marks setup before the native call so state reflects registration in progress while
		// waiting for the server.
		callInfo.callState = CallInfo.CallState.CALL_SETUP_STATE;
		callInfo.regId = zaldaViaSipJni.rk_register(account, password, keepalive, serverstr[0], Integer.parseInt(serverstr[1]), 1, 35);
		return callInfo.regId;
	}
	
	/**
	 * 注销
	 * 
	 * @param regId
	 */
	@Override
	public void unregister(int regId) {
		// A negative id means nothing was registered, so only the local state is reset to free.
		if (regId > -1) {
			// 调用VE接口进行注销服务器
			RKCloudLog.i(TAG, "--rk_unregister-" + callInfo.regId);
			zaldaViaSipJni.rk_unregister(regId);
			callInfo.regId = -1;
		}
		callInfo.callState = CallInfo.CallState.CALL_FREE_STATE;
	}
	
	protected List<PeerConnection.IceServer> getIceServers() {
		// With no ICE host configured the peer connection gets an empty server list.
		if(TextUtils.isEmpty(callInfo.iceServer)) {
			return new ArrayList<>();
		}

		List<PeerConnection.IceServer> iceServers = new LinkedList<>();
		// The same host serves as STUN and as TURN, with credentials only on the TURN entry; for
		// "h:3478" the URLs become "stun:h:3478" and "turn:h:3478".
		iceServers.add(new PeerConnection.IceServer("stun:" + callInfo.iceServer));
		iceServers.add(new PeerConnection.IceServer("turn:" + callInfo.iceServer, callInfo.iceUser, callInfo.icePwd));

		return iceServers;
	}

	/**
	 * 发起呼叫
	 *
	 * @param host
	 * @return
	 */
	@Override
	public int dail(final String destUid, final String host, final String registerUserinfo, final String cid, final String ext, final String sdp) {
		// The latch makes dail block its caller until the worker thread has tried to dial, so the
		// returned veCallNo reflects that attempt.
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				PeerConnectionClient peerConnectionClient = callInfo.peerConnectionClient;
				// Dialing only happens once createOffer has built a peer connection; otherwise the
				// task just releases the latch and dail returns the existing veCallNo, -1 after
				// initMediaServer.
				if (peerConnectionClient != null) {
					RKCloudLog.i(TAG, String.format("--dail--destUid : %s, registerUserinfo : %s, cid : %s, host : %s, ext : %s--", destUid, registerUserinfo, cid, host, ext));
					callInfo.isCaller = true;
					callInfo.called = destUid;
					callInfo.ext = ext;
					callInfo.callId = cid;
					// Dials the server saved by register with the caller-supplied SDP and a fixed
					// value of 60; the returned number becomes the call handle used by hangup,
					// answer and SendText.
					callInfo.veCallNo = zaldaViaSipJni.rk_dial(callInfo.called, callInfo.signalServer, sdp, 60);
				}
				countDownLatch.countDown();
			}
		});
		try {
			// If interrupted, the wait ends early and veCallNo may be read before the worker has
			// set it.
			countDownLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return callInfo.veCallNo;
	}
	
	/**
	 * Builds the WebRTC side for either role: one EGL context is shared by both renderers and the
	 * peer connection, the factory must exist before the connection, and params.initiator picks
	 * the offer or the answer path.
	 */
	protected void createConnectedToInternal(final SignalingParameters params) {
		// create PC
		final EglBase eglBase = EglBase.create();
		callInfo.eglBase = eglBase;
		// init render
		if (callInfo.localRender != null) {
			// Renderers are optional; a null one is skipped, which suits audio-only calls.
			callInfo.localRender.init(eglBase.getEglBaseContext(), null);
		}
		if (callInfo.remoteRender != null) {
			callInfo.remoteRender.init(eglBase.getEglBaseContext(), null);
		}
		// PCF
		callInfo.peerConnectionClient = PeerConnectionClient.getInstance();
		callInfo.peerConnectionClient.createPeerConnectionFactory(context, getPeerConnectionParameters(), peerConnectionEvent);
		callInfo.peerConnectionClient.createPeerConnection(callInfo.eglBase.getEglBaseContext(), callInfo.localRender, callInfo.remoteRender, params);

		if (params.initiator) {
			// The caller starts fresh, so candidates in both directions from any earlier call are
			// dropped.
			callInfo.reciveCandidates.clear();
			callInfo.sendCandidates.clear();
			RKCloudLog.i(TAG, "--createOffer()-");
			callInfo.peerConnectionClient.createOffer();
		} else {
			// The callee clears only outgoing candidates and keeps those already received.
			callInfo.sendCandidates.clear();
			RKCloudLog.i(TAG, "--createAnswer()-");
			// The remote offer has to be applied before createAnswer, since the answer is
			// negotiated against it.
			callInfo.peerConnectionClient.setRemoteDescription(params.offerSdp);
			callInfo.peerConnectionClient.createAnswer();
		}
	}

	/**
	 * 挂机
	 *
	 * @param iaxNo
	 */
	@Override
	public void hangup(final int iaxNo) {
		// Teardown runs on the worker thread, so it is ordered after any dail or answer already
		// posted.
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if(peerConnectionEvent != null) {
					peerConnectionEvent.cancelTimer();
				}
				synchronized (callInfo) {
					// With neither a peer connection nor a SIP call number, there is nothing to
					// close, so registration is dropped and the listener is told the call is free
					// right away.
					if (callInfo.peerConnectionClient == null
							&& callInfo.veCallNo <= -1) {
						// 如果没有webrtc 或插件呼叫，直接释放资源，回调呼叫结束消息
						unregister(callInfo.regId);
						unInitializeVe();
						notifyCallFree();
						RKCloudLog.i(TAG, "--rk_hangup, not any call so just free anything-");
						return;
					}
				}
				RKCloudLog.d(TAG, "--rk_hangup---" + callInfo.veCallNo);
				int no = callInfo.veCallNo;
				if (no > -1) {
					zaldaViaSipJni.rk_hangup(no);
				}
				// The call number is reset before notifyCallFree below, so that event carries
				// callNo -1.
				callInfo.veCallNo = -1;
				unregister(callInfo.regId);

				// 处理PC任务资源释放 双路释放
				synchronized (callInfo) {
					PeerConnectionClient temp = callInfo.peerConnectionClient;
					// The field is nulled inside the lock so other threads stop using the client
					// before close() runs on the local copy.
					callInfo.peerConnectionClient = null;
					RKCloudLog.d(TAG, "--peerConnectionClient.close()-");
					if (temp != null) {
						RKCloudLog.d(TAG, "--peerConnectionClient.close()-step two");
						// State moves to closing here and is not set to closed in this class, so
						// getCurrentCallno keeps returning 1 until other code marks the connection
						// closed.
						callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSING;
						temp.close();
					} else {
						// send hang up message
						notifyCallFree();
					}
				}
				unInitializeVe();
			}
		});
	}

	/**
	 * 接听电话
	 *
	 * @param iaxNo
	 */
	@Override
	public void answer(final int iaxNo) {
		looperExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Answering needs the peer connection built by createAnswer; without one nothing
				// is sent.
				synchronized (callInfo) {
					PeerConnectionClient temp = callInfo.peerConnectionClient;
					if(temp != null) {
						// Applies the stored remote SDP typed as ANSWER to the peer connection
						// before the SIP answer is sent.
						SessionDescription sdp = new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(SessionDescription.Type.ANSWER.name()), callInfo.remoteSdp);
						temp.setRemoteDescription(sdp);
						zaldaViaSipJni.rk_answer(callInfo.veCallNo, " ", 20);
					}
				}
			}
		});
	}

	/**
	 * 保持/取消保持
	 *
	 * @param iaxNo
	 * @param hold
	 */
	@Override
	public void hold(int iaxNo, int hold) {
	}

	/**
	 * 静音
	 *
	 * @param iaxNo
	 * @param mute
	 */
	@Override
	public void mute(int iaxNo, int mute) {
	}

	/**
	 * 发送DTMF
	 *
	 * @param mIaxNo
	 * @param dtMFString
	 * @param duration
	 */
	@Override
	public void sendDtmf(int mIaxNo, String dtMFString, int duration) {
	}

	/**
	 * 设置主叫号码
	 *
	 * @param fullPhoneName
	 * @param shortPhoneName
	 */
	@Override
	public void setcallerid(String fullPhoneName, String shortPhoneName) {
		RKCloudLog.i(TAG, "--setcallerid name : " + fullPhoneName + ", users : " + shortPhoneName);
		initializeVe();
		callInfo.callerName = fullPhoneName;
		callInfo.callerUid = shortPhoneName;
	}

	// 获得当前长呼的呼叫信息
	@Override
	public String getCallInfo(int iaxNo) {
		return null;
	}

	/**
	 * @return
	 */
	@Override
	public int getCurrentCallno() {
		// While the WebRTC side is not closed the method returns 1, whatever the SIP numbers are;
		// after that it prefers regId, then veCallNo, and returns -1 if both are unset.
		synchronized (callInfo) {
			RKCloudLog.i(TAG, "--getCurrentCallno-WebRTCClostState-"
					+ callInfo.webrtcState);
			if (CallInfo.WebRtcState.STATE_CLOSED != callInfo.webrtcState) {
				return 1;
			}
		}
		RKCloudLog.d(TAG, "--getCurrentCallno-callVE = " + callInfo.veCallNo + ", regId = " + callInfo.regId);
		if (callInfo.regId > -1) {
			return callInfo.regId;
		}
		return callInfo.veCallNo;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void updateNetStauts() {
	}

	@Override
	public void setIaxRegInterval(int secs) {
	}

	@Override
	public String getNetStat(int iaxNo) {
		return null;
	}

	@Override
	public int getNetLevel(int iaxNo) {
		return 0;
	}

	// 设置视频编码格式
	@Override
	public int setCodecFormat(int iaxNo, int codec) {
		return 0;
	}

	
	/**
	 * 初始化视频采集参数
	 *
	 * width 宽
	 * height 高
	 * rate 帧率
	 */
	
	@Override
	public int ConfigVideo(int iaxNo, int width, int height, int rate) {
		// Values are only stored; they take effect when the next peer connection is created
		// through getPeerConnectionParameters.
		callInfo.viedeoCaptureWidth = width;
		callInfo.viedeoCaptureHeight = height;
		callInfo.captureFrameRate = rate;
		RKCloudLog.i(TAG, String.format("--ConfigVideo--width : %d, height : %d, rate : %d", width, height, rate));
		return 0;
	}

	@Override
	public int StartVideo(int iaxNo, int device_type) {
		// Acts only during a connected call with a live peer connection and call number; otherwise
		// nothing is done and 0 is still returned.
		if(callInfo.peerConnectionClient != null && callInfo.veCallNo > -1 && callInfo.callState == CallInfo.CallState.CALL_CONNECTED_STATE) {
			callInfo.peerConnectionClient.startVideoSource();
			// Tells the other side that video started through the signaling text channel: value 2
			// here, 4 in StopVideo, and the time in milliseconds since the epoch. Locale.US keeps
			// the number in ASCII digits.
			String fomat = "{\\\"type\\\":1,\\\"value\\\":2,\\\"time\\\":%d}";
			SendText(callInfo.veCallNo, String.format(Locale.US, fomat, System.currentTimeMillis()));
		}
		return 0;
	}
	
	@Override
	public int StopVideo(int iaxNo, int device_type) {
		if(callInfo.peerConnectionClient != null && callInfo.veCallNo > -1 && callInfo.callState == CallInfo.CallState.CALL_CONNECTED_STATE) {
			callInfo.peerConnectionClient.stopVideoSource();
			String fomat = "{\\\"type\\\":1,\\\"value\\\":4,\\\"time\\\":%d}";
			SendText(callInfo.veCallNo, String.format(Locale.US, fomat, System.currentTimeMillis()));
		}
		return 0;
	}

	@Override
	public int PreviewVideo(boolean preView, int device_type, int iaxNo) {
		return 0;
	}

	@Override
	public int SetCamera(int iaxNo, int device, int orientation) {
		// Switches the camera only when a peer connection exists; orientation is not used.
		if(callInfo.peerConnectionClient != null) {
			callInfo.peerConnectionClient.setCamera(device);
		}
		return 0;
	}

	// 设置视频播放模式
	@Override
	public int setLayout(int type) {
		return 0;
	}

	@Override
	public int SetRotation(int iaxNo) {
		return 0;
	}

	protected void notifyInAnswer() {
		JSONObject params = new JSONObject();
		try {
			// "activity" here is the CALL_ANSWERED ordinal, which is 4.
			params.put("activity", ZaldaViaJNI.StatusListener.callStatus.CALL_ANSWERED.ordinal());
			params.put("callNo", callInfo.veCallNo);

			if (listener != null) {
				listener.onEvent(ZaldaViaJNI.StatusListener.EventStatus.EVENT_STATE,
						params.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void notifyCallFree() {
		JSONObject params = new JSONObject();
		try {
			// The value sent is the OUTGOING_CALL ordinal, 0, which is the same number as
			// callStatus.CALL_FREE; listeners can only tell the free, ICE connected and ICE failed
			// events apart by the event id.
			params.put("activity", ZaldaViaJNI.StatusListener.callType.OUTGOING_CALL.ordinal());
			params.put("callNo", callInfo.veCallNo);

			if (listener != null) {
				listener.onEvent(ZaldaViaJNI.StatusListener.EventStatus.EVENT_STATE,
						params.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void notifyIceConnected() {
		JSONObject params = new JSONObject();
		try {
			params.put("activity", ZaldaViaJNI.StatusListener.callType.OUTGOING_CALL.ordinal());
			params.put("callNo", callInfo.veCallNo);

			if (listener != null) {
				listener.onEvent(ZaldaViaJNI.StatusListener.EventStatus.EVENT_ICE_CONNECTED, params.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void notifyIceConnectfailed() {
		JSONObject params = new JSONObject();
		try {
			params.put("activity", ZaldaViaJNI.StatusListener.callType.OUTGOING_CALL.ordinal());
			params.put("callNo", callInfo.veCallNo);

			if (listener != null) {
				listener.onEvent(ZaldaViaJNI.StatusListener.EventStatus.EVENT_ICE_CONNECT_FAILED, params.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// send text message through the signaling channel
	@Override
	public int SendText(int iaxNo, String content) {
		// Text goes out only while a SIP call number exists, and a null callee is sent as an empty
		// string.
		if (callInfo.veCallNo > -1) {
			RKCloudLog.i(TAG, "--real_send_text-" + content + ", veCallNo : "
					+ callInfo.veCallNo + ", called : " + callInfo.called + ", signalServer : " + callInfo.signalServer);
			zaldaViaSipJni.rk_send_text(callInfo.veCallNo, callInfo.called == null ? "" : callInfo.called, callInfo.signalServer, content);
		}
		return 0;
	}

	/**
	 * 主叫对应createOffer，被叫则是createAnswer
	 */
	@Override
	public void createOffer(boolean videoCall) {
		// Set before the connection is built because getPeerConnectionParameters reads it.
		callInfo.isVideoCall = videoCall;
		SignalingParameters signalingParameters = new SignalingParameters(getIceServers(), true, null);
		createConnectedToInternal(signalingParameters);
	}

	@Override
	public void createAnswer(String remoteSDP) {
		createAnswer(remoteSDP, false);
	}

	@Override
	public void createAnswer(String remoteSDP, boolean cleanPre) {
		// With cleanPre, the previous connection's event handler is closed before a new connection
		// replaces it.
		if(cleanPre && peerConnectionEvent != null) {
			peerConnectionEvent.close();
		}
		// Video is inferred from the offer itself: any "m=video" line makes this a video call.
		callInfo.isVideoCall = remoteSDP.contains("m=video");
		callInfo.remoteSdp = remoteSDP;
		SessionDescription sdp = new SessionDescription(
				SessionDescription.Type.fromCanonicalForm(SessionDescription.Type.OFFER.name()), callInfo.remoteSdp);
		SignalingParameters signalingParameters = new SignalingParameters(getIceServers(), false, sdp);
		createConnectedToInternal(signalingParameters);
	}
}
