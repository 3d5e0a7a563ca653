/*
 * Bridges WebRTC peer-connection callbacks into the shared call state of ZaldaViaJNIImpl and
 * reports results to its listener. Nearly every callback posts its work to the implementation's
 * looperExecutor, so reads and writes of callInfo happen there. Local ICE candidates are spliced
 * into callInfo.localSdp as they arrive. The finished SDP is reported once per gathering round,
 * either on COMPLETE or by a fallback timer. close() and onPeerConnectionClosed share the isReport
 * flag as a handshake, so a close started here blocks and skips the hangup path that a close from
 * elsewhere triggers.
 */
package com.zaldavia.jni.impl;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;
import com.zaldavia.jni.ZaldaViaJNI.StatusListener.EventStatus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appspot.apprtc.PeerConnectionEvents;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class ConnectionEvent implements PeerConnectionEvents {
	protected String TAG = this.getClass().getSimpleName();

	protected final ZaldaViaJNIImpl zaldaViaJNIImpl;
	/**
	 * Ensures EVENT_GATHER_SDP fires once per gathering round: GATHERING resets it to false, and
	 * whichever of COMPLETE or the timer first swaps it to true does the report.
	 */
	private AtomicBoolean isReportSDP = new AtomicBoolean(false);

	// timeout for ice gathering
	private static final long GATHERING_TIMEOUT = 3000;
	/**
	 * True except between close() clearing it and onPeerConnectionClosed restoring it; the object
	 * is also the monitor for that wait and notify.
	 */
	private AtomicBoolean isReport = new AtomicBoolean(true);
	private Timer timer;
	
	public ConnectionEvent(ZaldaViaJNIImpl zaldaViaJNIImpl) {
		this.zaldaViaJNIImpl = zaldaViaJNIImpl;
	}
	
	/**
	 * Returns at once when there is no client; otherwise blocks the caller until
	 * onPeerConnectionClosed sets the flag again, and an interrupt ends the wait early with only a
	 * stack trace.
	 */
	public void close() {
		if (zaldaViaJNIImpl.callInfo.peerConnectionClient == null) {
			return;
		}
	
		// The flag is cleared before closing, so even a callback that comes at once sees false
		// and sets it back. The calling thread blocks until the flag is true again.
		isReport.set(false);
		zaldaViaJNIImpl.callInfo.peerConnectionClient.close();

		RKCloudLog.i(TAG, "--wait peerconnection closeed end.");
		synchronized (isReport) {
			try {
				while (!isReport.get()) {
					isReport.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		RKCloudLog.i(TAG, "--wait peerconnection closeed end.");
	}
	
	
	@Override
	public void onIceConnected() {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onIceConnected-");
				zaldaViaJNIImpl.notifyIceConnected();
				// State changes only while a client exists and a call number is assigned;
				// notifyInAnswer fires only on the first move to connected, a check shared with
				// the answer state in processCallState.
				if (zaldaViaJNIImpl.callInfo.peerConnectionClient != null
						&& zaldaViaJNIImpl.callInfo.veCallNo > -1) {
					zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CONNECTED;
					if (zaldaViaJNIImpl.callInfo.callState != CallInfo.CallState.CALL_CONNECTED_STATE) {
						zaldaViaJNIImpl.callInfo.callState = CallInfo.CallState.CALL_CONNECTED_STATE;
						zaldaViaJNIImpl.notifyInAnswer();
					}
				}
			}
		});
	}

	@Override
	public void onIceDisconnected() {
	}

	@Override
	public void onIceCandidate(final IceCandidate candidate) {
		// Inserts each new candidate into the stored local SDP, so the SDP later reported on
		// gathering completion carries all candidates gathered so far.
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				RKCloudLog.i(TAG,
						"--onIceCandidate--mid = " + candidate.sdpMid + ",  sdp = "
								+ candidate.sdp);
				String localSDP = zaldaViaJNIImpl.callInfo.localSdp;
				if (TextUtils.isEmpty(localSDP)) {
					RKCloudLog.w(TAG, "--Local SDP was null--");
					return;
				}
				int index = -1;
				
				if (candidate.sdpMid.compareTo("audio") == 0) {
					index = localSDP.indexOf("m=audio");
				}
				if (candidate.sdpMid.compareTo("video") == 0) {
					index = localSDP.indexOf("m=video");
				}
					
				// Example: for "m=audio ...\r\nc=...\r\na=rtcp...\r\na=candidate:1...\r\na=mid..."
				// the three skips pass the m= line and the two lines after it, the loop passes
				// "a=candidate:1...", and "a=" plus candidate.sdp is inserted before "a=mid".
				if(index > 0) {
					index = localSDP.indexOf("\r\n", index);
					index = index + 2;
					index = localSDP.indexOf("\r\n", index);
					index = index + 2;
					index = localSDP.indexOf("\r\n", index);
					index = index + 2;
					// Steps over each existing candidate line so the new one is appended after
					// them, keeping arrival order.
					while(localSDP.substring(index, index + 11).compareTo("a=candidate") == 0) {
						index = localSDP.indexOf("\r\n", index);
						index = index + 2;
					}

					StringBuilder tmpSDP = new StringBuilder(localSDP.substring(0, index));
					tmpSDP.append("a=").append(candidate.sdp).append("\r\n").append(localSDP.substring(index, localSDP.length()));
					localSDP = tmpSDP.toString();
				} 
				
				// Written back even when no matching media section was found, leaving the SDP
				// unchanged.
				zaldaViaJNIImpl.callInfo.localSdp = localSDP;
			}
		});
	}

	@Override
	public void onPeerConnectionClosed() {
		// When close() cleared the flag, this callback only wakes the waiting thread and returns,
		// skipping the hangup and call-free path below.
		synchronized (isReport) {
			if (!isReport.get()) {
				isReport.set(true);
				/**
				 * close WebrtcState
				 */
				zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSED;
				RKCloudLog
						.i(TAG, "onPeerConnectionClosed was called notifyAll.");
				isReport.notifyAll();
				return;
			}
		}
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onPeerConnectionClosed--");
				/**
				 * close WebrtcState
				 */
				zaldaViaJNIImpl.callInfo.webrtcState = CallInfo.WebRtcState.STATE_CLOSED;

				// Hangs up the SIP call only if a call number is still held, then marks it -1 so a
				// later hangup is not repeated.
				if (zaldaViaJNIImpl.callInfo.veCallNo > -1) {
					RKCloudLog.i(TAG, "--rk_hangup--"
							+ zaldaViaJNIImpl.callInfo.veCallNo);
					zaldaViaJNIImpl.zaldaViaSipJni
							.rk_hangup(zaldaViaJNIImpl.callInfo.veCallNo);
					zaldaViaJNIImpl.callInfo.veCallNo = -1;
				}
				zaldaViaJNIImpl.notifyCallFree();
			}
		});
	}

	@Override
	public void onPeerConnectionStatsReady(final StatsReport[] reports) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				if (zaldaViaJNIImpl.rkCallStatisticalCallBack != null) {
					zaldaViaJNIImpl.rkCallStatisticalCallBack
							.onStatisticalDataReciver(reports);
				}
			}
		});
	}

	@Override
	public void onPeerConnectionError(final String description) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onPeerConnectionError--" + description);
				int callNo = -1;
				// Reads the call number under the callInfo lock, which is also held where
				// processCallState swaps the client.
				synchronized (zaldaViaJNIImpl.callInfo) {
					callNo = zaldaViaJNIImpl.callInfo.veCallNo;
				}
				if (callNo > -1) {
					zaldaViaJNIImpl.hangup(zaldaViaJNIImpl.callInfo.veCallNo);
				} else {
					RKCloudLog.i(TAG,
							"--recive ice error, report app level");
					zaldaViaJNIImpl.notifyIceConnectfailed();
				}
			}
		});
	}

	@Override
	public void onLocalDescription(final SessionDescription sdp) {
		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				zaldaViaJNIImpl.callInfo.localSdp = sdp.description;
				RKCloudLog.i(TAG, "--onLocalDescription sdp : "
						+ zaldaViaJNIImpl.callInfo.localSdp);
			}

		});

	}

	public void cancelTimer(){
		if(null != timer) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public void onIceGatheringStateChange(final PeerConnection.IceGatheringState state) {

		zaldaViaJNIImpl.looperExecutor.execute(new Runnable() {

			@Override
			public void run() {
				RKCloudLog.i(TAG, "--onIceGatheringStateChange--state--" + state);
				
				zaldaViaJNIImpl.callInfo.iceGatheringState = state;
				
				if(state == PeerConnection.IceGatheringState.COMPLETE) {
					// A second COMPLETE, or one arriving after the timer already reported, is
					// dropped here.
					if(!isReportSDP.compareAndSet(false, true)) {
						return;
					} 
					
					if(null != timer) {
						timer.cancel();
						timer = null;
					}
					String localSDP = zaldaViaJNIImpl.callInfo.localSdp;
					
					if(zaldaViaJNIImpl.listener != null && zaldaViaJNIImpl.callInfo.peerConnectionClient != null) {
						zaldaViaJNIImpl.listener.onEvent(EventStatus.EVENT_GATHER_SDP, localSDP);
					}
				} else if(PeerConnection.IceGatheringState.GATHERING == state) {
					isReportSDP.set(false);
					
					if(null != timer) {
						timer.cancel();
					} 
					
					// The task runs on the Timer's own thread, not the looper, and reports
					// whatever SDP has been gathered after GATHERING_TIMEOUT ms if COMPLETE has
					// not come first.
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(!isReportSDP.compareAndSet(false, true)) {
								return;
							}
							
							String localSDP = zaldaViaJNIImpl.callInfo.localSdp;
							if(zaldaViaJNIImpl.listener != null && zaldaViaJNIImpl.callInfo.peerConnectionClient != null) {
								zaldaViaJNIImpl.listener.onEvent(EventStatus.EVENT_GATHER_SDP, localSDP);
							}
						}
					}, GATHERING_TIMEOUT);
				}
			}

		});

	}

}
