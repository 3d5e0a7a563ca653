/*
 * Singleton that receives events from the native SIP layer and turns them into call-state changes
 * and listener events. onEvent drops log events and posts everything else to
 * looperExecutor.asyExecute, where each type goes to a handler or straight to the listener.
 * Call-state events drive callInfo: ringing stores the call number and remote SDP, answer applies
 * the remote SDP to the peer connection, and call-free unregisters, tears down the engine and
 * closes the connection. Call messages are deduplicated by their info text and can start or stop
 * the video source. Registration is reported once, for the expected registration id only.
 */
package com.zaldavia.jni.impl;

import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.ZaldaViaJNI.StatusListener.EventStatus;
import com.zaldavia.jni.interfaces.RKCallStatisticalCallBack;
import com.calvodor.foundation.common.util.RKCloudLog;

import org.appspot.apprtc.PeerConnectionClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

public class ZaldaViaJNIImpl extends AbstractZaldaViaJNI {	
	/**
	 * Created eagerly, so the ConnectionEvent is bound to this one instance for the whole process.
	 */
	private static final ZaldaViaJNIImpl INSTANCE = new ZaldaViaJNIImpl();
	protected RKCallStatisticalCallBack rkCallStatisticalCallBack;

	private ZaldaViaJNIImpl() {
		peerConnectionEvent = new ConnectionEvent(this);
	}
	
	public static ZaldaViaJNI getInstance() {
		return INSTANCE;
	}
	
	public static ZaldaViaJNIImpl getInnerInstance() {
		return INSTANCE;
	}

	@Override
	public void getStatisticalData(boolean enable, RKCallStatisticalCallBack listener,
			long periodMs) {
		// Stores or clears the stats callback; streaming is enabled on the client only if one
		// exists now, otherwise only the callback changes.
		if (enable) {
			rkCallStatisticalCallBack = listener;
		} else {
			rkCallStatisticalCallBack = null;
		}

		if (callInfo.peerConnectionClient != null) {
			callInfo.peerConnectionClient.enableStatsEvents(enable,
					periodMs);
		}
	}

	/**
	 * manager call back
	 */
	@Override
	public void onEvent(final int type, final String jsonString) {
		RKCloudLog.d(TAG, "--onEvent  type : " + type + ", jsonEvent : " + jsonString);
		
		// Log events are dropped before posting, so they never reach the executor or the listener.
		if(type == EventStatus.EVENT_LOG) {
			//no use
			return;
		}
		
		looperExecutor.asyExecute(new Runnable() {
			
			@Override
			public void run() {
				switch(type) {
				
				case EventStatus.EVENT_REGISTRATION:
					processRegisterEvent(jsonString);
					return;
					
				case EventStatus.EVENT_STATE:
					processCallState(jsonString);
					return;
					
				case EventStatus.EVENT_MESSAGE:
					processCallMessage(jsonString);
					return;
					
				case EventStatus.EVENT_LOG:
					//no use
					return;
					
				case EventStatus.EVENT_CONTROL:
					processControlEvent(jsonString);
					return;
					
					default :
						if (listener != null) {
							listener.onEvent(type, jsonString);
						}
						
						return;
				}
			}
		});
	}

	private void processControlEvent(String eventJson) {
		RKCloudLog.i(TAG, "--onRecive Control Event-" + eventJson);

		if (listener != null) {
			listener.onEvent(EventStatus.EVENT_CONTROL, eventJson);
		}
	}
	
	private void processCallMessage(String jsonString) {
		RKCloudLog.i(TAG, "--receive call message : " + jsonString);
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			jsonObject.getInt("callNo");
			String info = jsonObject.getString("info");
			// Messages already seen are ignored, so a repeated SIP message cannot toggle video
			// twice; the set in callInfo keeps every info string received.
			if (callInfo.sipMessage.contains(info)) {
				RKCloudLog
						.w(TAG,
								"--reciver call message, but message was recived.");
				return;
			}
			callInfo.sipMessage.add(info);
			
			JSONObject messageJson = new JSONObject(info);
			int type = messageJson.getInt("type");
			switch (type) {
			case 1:
				int value = messageJson.getInt("value");
				// Value 2 starts the local video source and 4 stops it; any other value is only
				// forwarded.
				if (2 == value) {
					RKCloudLog.i(TAG, "receive call message video start.");
					if (callInfo.peerConnectionClient != null) {
						callInfo.peerConnectionClient.startVideoSource();
					}
				} else if (4 == value) {
					RKCloudLog.i(TAG, "receive call message video stop.");
					if (callInfo.peerConnectionClient != null) {
						callInfo.peerConnectionClient.stopVideoSource();
					}
				}
				
				JSONObject eventJson = new JSONObject();
				eventJson.put("type", type);
				eventJson.put("value", value);
				// The forwarded event carries the current call number from callInfo, not the
				// callNo field of the message.
				eventJson.put("callNo", callInfo.veCallNo);
				
				if (listener != null) {
					listener.onEvent(EventStatus.EVENT_CONTROL,
							eventJson.toString());
				}
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void processCallState(String event) {
		try {
			JSONObject jsonObject = new JSONObject(event);
			int callNo = jsonObject.getInt("callNo");
			int state = jsonObject.getInt("state");
			RKCloudLog.i(TAG, "--callNo : " + callNo + ", state : " + state
					+ "-");
			boolean callback = true;
			JSONObject eventJson = new JSONObject();
			switch (state) {
			case 0:
				RKCloudLog.i(TAG, "--call_free-" + event);
				// A free event for another call number is ignored, so a late event cannot tear
				// down the current call.
				if (callInfo.veCallNo != callNo) {
					RKCloudLog.w(TAG,
							"--reciver call free, but callNo not equals.");
					return;
				}
				callInfo.veCallNo = -1;
				if (callInfo.regId > -1) {
					zaldaViaSipJni.rk_unregister(callInfo.regId);
					callInfo.regId = -1;
				}

				// Teardown order: clear the call number, unregister, uninitialize the engine, then
				// close the peer connection.
				unInitializeVe();
				callback = false;
				
				synchronized (callInfo) {
					PeerConnectionClient connect = callInfo.peerConnectionClient;
					RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()-step 1-");
					// The client is detached under the callInfo lock before closing, so other code
					// holding that lock sees null instead of a closing client.
					callInfo.peerConnectionClient = null;
					if (connect != null) {
						callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSING;
						RKCloudLog.i(TAG, "--callfree--peerConnectionClient.close()--step 2-");
						// With a client present, callback stays false and the call-free report is
						// left to the connection's closed callback, which finds veCallNo already
						// -1 and skips rk_hangup.
						connect.close();
					} else {
						// no connection to close, so report call free right away
						callback = true;
					}
				}
				break;
			case 1:
				RKCloudLog.i(TAG, "--call_out_going-" + event);
				break;
			case 2:
				RKCloudLog.i(TAG, "--call_ring-");
				
				String remoteSDP = jsonObject.getString("info");
				if(TextUtils.isEmpty(remoteSDP)) {
					return;
				}
				// the last SDP line may carry "i=<json>" with the call id and uid
				String[] signals = remoteSDP.split("\r\n");
				String callIdJson = signals[signals.length - 1];
				// Example: a last line "i={"cid":"c1","uid":"u2"}" splits into "i" and the JSON; a
				// line holding more than one "=" splits into more parts and is skipped.
				String[] callIdJsons = callIdJson.split("=");
				if(null != callIdJsons && 2 == callIdJsons.length) {
					if("i".equals(callIdJsons[0])) {
						callIdJson = callIdJsons[1];
						RKCloudLog.i(TAG, "--callIdJson-Json-" + callIdJson);
						JSONObject jsonObject1 = new JSONObject(callIdJson);
						
						String cid = jsonObject1.optString("cid", "");
						callInfo.called = jsonObject1.optString("uid", "");
						RKCloudLog.i(TAG, "--callId-" + cid);
						eventJson.put("cid", cid);
					}
				}
				
				// The ring event takes over the call number even if another was stored, unlike the
				// free and answer states, which require a match.
				callInfo.veCallNo = callNo;
				callInfo.remoteSdp = remoteSDP;
				RKCloudLog.i(TAG, "--call_ring-veCallNo-" + callInfo.veCallNo);
				break;
			case 3:
				RKCloudLog.i(TAG, "--call_ring_back-" + event);
				break;
			case 4:
				RKCloudLog.i(TAG, "--in_answer--");
				if (callInfo.veCallNo != callNo) {
					RKCloudLog
							.w(TAG,
									"--reciver in answer, but callNo not equals.");
					return;
				}
				String remoteSDP1 = jsonObject.optString("info", "");
				// Only text starting with "v=" is treated as an answer SDP, and it is applied only
				// if a client exists; otherwise the answer is still reported.
				if (!TextUtils.isEmpty(remoteSDP1) && remoteSDP1.startsWith("v=")) {
					synchronized (callInfo) {
						PeerConnectionClient connectionClient = callInfo.peerConnectionClient;
						if(connectionClient != null) {
							callInfo.remoteSdp = remoteSDP1;
							SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(SessionDescription.Type.ANSWER.name()), remoteSDP1);
							connectionClient.setRemoteDescription(sdp);
						} 
					}
				} 

				// Reports the answer only on the first move to connected, so a later
				// onIceConnected or a repeated answer does not report it again.
				if (callInfo.callState != CallInfo.CallState.CALL_CONNECTED_STATE) {
					callInfo.callState = CallInfo.CallState.CALL_CONNECTED_STATE;
					callback = true;
				} else {
					callback = false;
				}
				break;
			default:
				RKCloudLog.w(TAG, "--call_other_event--" + event);
				break;
			}

			if (callback) {
				// For a free event with no client, the callNo sent here is -1 because it was
				// cleared above.
				eventJson.put("activity", state);
				eventJson.put("callNo", callInfo.veCallNo);
				if (listener != null) {
					listener.onEvent(EventStatus.EVENT_STATE,
							eventJson.toString());
				}
			}
		} catch (JSONException e) {
			RKCloudLog.i(TAG, "--parse error event = " + event);
			e.printStackTrace();
		}
	}

	private void processRegisterEvent(String jsonString) {
		RKCloudLog.i(TAG, "--register eventJson = " + jsonString);
		// Registration is reported at most once; the flag is set only after the id matches.
		if (callInfo.isReciveRegisterEvent) {
			RKCloudLog.i(TAG, "--recive register event, but processed....");
			return;
		}
		int regId = -1;
		int state = -1;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			regId = jsonObject.getInt("regid");
			// Events for another registration id are ignored without setting the flag.
			if (regId != callInfo.regId) {
				return;
			}
			
			if (!TextUtils.isEmpty(callInfo.callerUid) && !TextUtils.isEmpty(callInfo.callerName)) {
				// The caller id is pushed to the native layer before the registration result is
				// reported, and only when both uid and name are present.
				zaldaViaSipJni.rk_set_callerid(callInfo.callerUid, callInfo.callerName);
			}
			
			callInfo.isReciveRegisterEvent = true;
			state = jsonObject.getInt("state");

			JSONObject eventJson = new JSONObject();
			eventJson.put("reply", state);
			eventJson.put("id", regId);
			if (listener != null) {
				listener.onEvent(EventStatus.EVENT_REGISTRATION, eventJson.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			state = -1;
		}
	}
}
