/*
 * Singleton entry point to native SIP call functions in the rongkejni library. The private
 * constructor loads the library, so the first getInstance call loads it, and every native method
 * is reached through that instance. Events come back through StatusListener.onEvent as an int plus
 * a message; the nested enums list event kinds, registration results, call states and call types.
 */
package com.zaldavia.sipjni;

public class ZaldaViaSipJNI {
	public interface StatusListener {
		public enum eventStatus {
			EVENT_REGISTRATION,
			EVENT_STATE,
			EVENT_MESSAGE,
			EVENT_LOG,
			EVENT_CONTROL,
		}
		public enum registrationResult {
			REGISTRATION_ACCEPT,
			REGISTRATION_REJECT,
			REGISTRATION_TIMEOUT,
		}
		public enum callStatus {
			CALL_FREE,
			CALL_OUTGOING,
			CALL_RINGING,
			CALL_RINGBACK,
			CALL_ANSWERED,
			CALL_REJECT,
			CALL_BYE,
			CALL_TIMEOUT,
			CALL_REQ_FAILED,
		}
		public enum callType {
			OUTGOING_CALL,
			INCOMING_CALL,
			MISSED_CALL, 
			REJECTED_CALL,
		}
		/**
		 * The event arrives as a plain int, not as one of the enums above.
		 */
		public void onEvent(int event, String msg);
	}
	private static ZaldaViaSipJNI mZaldaViaJNI = null;
	private ZaldaViaSipJNI() {
		// If loading throws UnsatisfiedLinkError, no instance is stored, so a later getInstance
		// tries again.
		System.loadLibrary("rongkejni");
	}
	/**
	 * Synchronized on the class, so concurrent first calls create one instance and load the
	 * library once.
	 */
	public synchronized static ZaldaViaSipJNI getInstance() {
		if(mZaldaViaJNI == null) {
			mZaldaViaJNI = new ZaldaViaSipJNI();
		}
		return mZaldaViaJNI;
	}
	//注册回调接口
	public native int rk_initialize(StatusListener listener);
	public native int rk_uninitialize();
	//注册账号
	public native int rk_register(String sipServer, String userName, int serverPort, String password, int expires, int rtpPort, int dtmfLensMs);
	//注销
	public native int rk_unregister(int fd_out);
	//拨打电话
	public native int rk_dial(String userName, String callerName, String callNumber, int callType);
	//接听电话
	public native int rk_answer(int sessionId, String progress, int accept);
	//结束通话
	public native int rk_hangup(int sessionId);
	//信息
	public native int rk_send_text(int sessionId, String type, String subType, String content);
	//call back call
	public native int rk_set_callerid(String userName, String callNumber);
}
