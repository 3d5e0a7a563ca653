package com.zaldavia.jni;

import android.content.Context;

import com.zaldavia.jni.impl.ZaldaViaJNIImpl;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;

import org.webrtc.SurfaceViewRenderer;

/**
 * jni相关工作类
 */
public abstract class ZaldaViaJNI {
	/**
	 * Receives engine events. In AbstractZaldaViaJNI, detailString is a JSON object with "activity"
	 * (an enum ordinal) and "callNo".
	 */
	public interface StatusListener {

		/**
		 * These ids reach listeners as plain ints in onEvent, so changing a value breaks any
		 * listener that compares against the number.
		 */
		public interface EventStatus {

			/**
			 * Ids 0 to 4 are the SIP-style events. The WebRTC events start at 100 so the two
			 * ranges never overlap.
			 */
			public final static int EVENT_REGISTRATION = 0;
			// status: state
			public final static int EVENT_STATE = 1;
			// status: message event
			public final static int EVENT_MESSAGE = 2;
			// status: log
			public final static int EVENT_LOG = 3;
			// status: control event
			public final static int EVENT_CONTROL = 4;
			
			// new native jni status
			public static final int EVENT_GATHER_SDP = 100;
			/**
			 * Sent when ICE connects or fails. The payload is the same as for EVENT_STATE, so only
			 * the event id tells them apart.
			 */
			public static final int EVENT_ICE_CONNECTED = 101;
			public static final int EVENT_ICE_CONNECT_FAILED = 102;
		}
		
		/**
		 * 注册结果，主叫和被叫都有注册的情况
		 */
		public enum registrationResult {
			// 注册成功
			REGISTRATION_ACCEPT,
			// 注册失败
			REGISTRATION_REJECT,
			// 注册超时失败(也是失败的一种情况)
			REGISTRATION_TIMEOUT,
		}
		
		/**
		 * 呼出主动行为/呼入被动行为类型
		 */
		public enum callType {
			/**
			 * Ordinals are sent as the "activity" value, so reordering changes what listeners
			 * receive. OUTGOING_CALL is 0, which equals callStatus.CALL_FREE. CALL_ANSWERED in
			 * callStatus is 4.
			 */
			OUTGOING_CALL,
			INCOMING_CALL,
			MISSED_CALL,
			REJECTED_CALL,
		}
		
		/**
		 * 呼叫状态 主叫和被叫都有该类型
		 */
		public enum callStatus {
			/**
			 * 空闲，无任何事件
			 */
			CALL_FREE,
			/**
			 * 主叫发起
			 */
			CALL_OUTGOING,
			/**
			 * 被叫收到
			 */
			CALL_RINGIN,
			/**
			 * 主叫收到，被叫应答中
			 */
			CALL_RINGBACK,
			/**
			 * 通话建立
			 */
			CALL_ANSWERED
		}
		
		/**
		 * 回调事件
		 * @param callbackEvent 回调事件ID
		 * @param detailString 回调的详细内容
		 */
		public void onEvent(int callbackEvent, String detailString);
	}
	
	/**
	 * The abstract class is only the facade, and every caller gets the ZaldaViaJNIImpl singleton.
	 */
	public static ZaldaViaJNI getInstance() {
		return ZaldaViaJNIImpl.getInstance();
	}
	
	/**
	 * 初始化
	 * @param stateListener	回调监听，如果不用的话，可以为null
	 * @param context
	 * @return
	 */
	public abstract boolean initialize(ZaldaViaJNI.StatusListener stateListener, Context context);
	
	/**
	 * 改变回调监听器
	 * @param stateListener
	 * @param context
	 * @return
	 */
	@SuppressWarnings("UnusedReturnValue")
	public abstract boolean changeListener(ZaldaViaJNI.StatusListener stateListener, Context context);

	/**
	 * 本次呼叫的统计数据
	 */
	public abstract void getStatisticalData(boolean isVideoCall, RKCallStatisticalCallBack statisticalCallBack,
	                                        long delay);
	
	/**
	 * VE的关闭
	 */
	public abstract void shutdown();
	
	/**
	 * 注册，主叫和被叫都需要注册。
	 * @param callId 呼叫的id号,唯一标识
	 * @param registerUid 注册的用户id号
	 * @param registerPwd 注册的密码
	 * @param host 服务器地址，格式为 地址:端口
	 * @return regId
	 */
	public abstract int register(String callId, String registerUid, String registerPwd, String host);
	
	/**
	 * 注销，根据regid的值来判断是否要执行注销
	 * @param regId
	 */
	public abstract void unregister(int regId);
	
	/**
	 * 发起呼叫
	 * @param destUid
	 * @param host
	 * @param registerUserinfo
	 * @param cid
	 * @param ext
	 * @param sdp
	 * @return callNo
	 */
	public abstract int dail(String destUid, String host, String registerUserinfo, String cid, String ext, String sdp);
	
	/**
	 * 接听电话
	 * @param iaxNo
	 */
	public abstract void answer(int iaxNo);
	
	/**
	 * 挂机
	 * @param iaxNo
	 */
	public abstract void hangup(int iaxNo);
	
	/**
	 * 保持/取消保持
	 * @param iaxNo
	 * @param hold
	 */
	public abstract void hold(int iaxNo, int hold);
	
	/**
	 * 静音
	 * @param no
	 * @param mute
	 */
	public abstract void mute(int no, int mute);
	
	/**
	 * 发送DTMF
	 * @param mIaxNo
	 * @param dtMFString
	 * @param sendtype
	 */
	public abstract void sendDtmf(int mIaxNo, String dtMFString, int sendtype);
	
	/**
	 * 设置主叫号码
	 * @param fullPhoneName
	 * @param shortPhoneName
	 */
	public abstract void setcallerid(String fullPhoneName,
			String shortPhoneName);
	
	// 获得当前长呼的呼叫信息
	public abstract String getCallInfo(int iaxNo);
	
	/**
	 * @return
	 */
	public abstract int getCurrentCallno();

	/**
	 * init ice server
	 */
	public abstract void initMediaServer(final String iceServer, final String iceUser, final String icePwd);

	/**
	 * update net status: tring to set media network is usable or not
	 */
	public abstract void updateNetStauts();

	/**
	 * change the register interval, unit is seconds.
	 */
	public abstract void setIaxRegInterval(int secs);

	/**
	 * get the actived net infomation
	 */
	public abstract String getNetStat(int iaxNo);

	/**
	 * get current net level
	 */
	public abstract int getNetLevel(int iaxNo);

	/**
	 * 设置视频编码格式
	 */
	public abstract int setCodecFormat(int iaxNo, int codec);

	//Init video config
	public abstract int ConfigVideo(int iaxNo, int width, int height, int rate);

	//Start video transmit
	public abstract int StartVideo(int iaxNo, int device_type);

	//Stop video transmit
	public abstract int StopVideo(int iaxNo, int device_type);

	//Start/stop local video preview
	public abstract int PreviewVideo(boolean preView, int device_type, int iaxNo);

	//Switch video device
	public abstract int SetCamera(int iaxNo, int device, int orientation);

	/**
	 * 设置webrtc的本地和远程窗口
	 */
	public abstract int setVideoDisplay(SurfaceViewRenderer local,
	                                    SurfaceViewRenderer render);

	/**
	 * 设置视频渲染方式
	 */
	public abstract int setLayout(int type);

	/*
	 * 设置旋转角度
	 */
	public abstract int SetRotation(int iaxNo);

	/**
	 * 发送文本消息
	 */
	public abstract int SendText(int iaxNo, String text);

	/**
	 * Caller side. It records whether the call is video and builds the peer connection as
	 * initiator, with no remote SDP.
	 */
	public abstract void createOffer(boolean videoCall);

	/**
	 * Callee side. In AbstractZaldaViaJNI this is the same as passing needCleanPre = false.
	 */
	public abstract void createAnswer(String remoteSdp);

	/**
	 * With needCleanPre true, the previous connection event handler is closed before the new peer
	 * connection is built.
	 */
	public abstract void createAnswer(String remoteSdp, boolean needCleanPre);
}
