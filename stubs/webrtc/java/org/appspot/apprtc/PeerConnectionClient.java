package org.appspot.apprtc;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Stand-in for AppRTC's peer connection client, with no media: createOffer and createAnswer hand
 * back an SDP (audio, and video when the call has it) through onLocalDescription, and report ICE
 * gathering as started and complete; close reports onPeerConnectionClosed from another thread, as WebRTC does.
 * While stats events are on, the reports it has (none, with no media) go to onPeerConnectionStatsReady
 * every period, from a timer thread, until they are turned off or the connection closes.
 */
public class PeerConnectionClient {
	private PeerConnectionParameters parameters;
	private PeerConnectionEvents events;
	private SessionDescription remoteDescription;
	private Timer statsTimer;
	/** what the SDK set, for the tests that play the device */
	public volatile boolean videoSourceOn;
	public volatile int camera = -1;

	/**
	 * Returns a new client on every call, where AppRTC's getInstance always hands back one shared
	 * instance.
	 */
	public static PeerConnectionClient getInstance() {
		return new PeerConnectionClient();
	}

	public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters, PeerConnectionEvents events) {
		this.parameters = parameters;
		this.events = events;
	}

	public void createPeerConnection(EglBase.Context renderContext, SurfaceViewRenderer localRender,
			SurfaceViewRenderer remoteRender, SignalingParameters signalingParameters) {
		videoSourceOn = parameters.videoCallEnabled;
	}

	public void createOffer() {
		describe(SessionDescription.Type.OFFER, parameters.videoCallEnabled);
	}

	/** Answers video only when the offer has it. */
	public void createAnswer() {
		describe(SessionDescription.Type.ANSWER, parameters.videoCallEnabled
				&& remoteDescription != null && remoteDescription.description.contains("m=video"));
	}

	/**
	 * Calls the listener at once on the caller's thread and never reports onIceCandidate, where
	 * AppRTC delivers the description and each gathered candidate from its executor thread.
	 */
	private void describe(SessionDescription.Type type, boolean video) {
		String sdp = "v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
				+ "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=rtpmap:111 opus/48000/2\r\n";
		if (video) {
			sdp += "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=rtpmap:96 VP8/90000\r\n";
		}
		events.onLocalDescription(new SessionDescription(type, sdp));
		events.onIceGatheringStateChange(PeerConnection.IceGatheringState.GATHERING);
		events.onIceGatheringStateChange(PeerConnection.IceGatheringState.COMPLETE);
	}

	/**
	 * Only keeps the description, where AppRTC applies it to the peer connection.
	 */
	public void setRemoteDescription(SessionDescription sdp) {
		remoteDescription = sdp;
	}

	public void close() {
		enableStatsEvents(false, 0);
		final Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				events.onPeerConnectionClosed();
			}
		}, 50);
	}

	public void startVideoSource() {
		videoSourceOn = true;
	}

	public void stopVideoSource() {
		videoSourceOn = false;
	}

	public void setCamera(int cameraId) {
		camera = cameraId;
	}

	public synchronized void enableStatsEvents(boolean enable, long periodMs) {
		if (statsTimer != null) {
			statsTimer.cancel();
			statsTimer = null;
		}
		if (enable) {
			statsTimer = new Timer(true);
			statsTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					events.onPeerConnectionStatsReady(new StatsReport[0]);
				}
			}, 0, periodMs);
		}
	}
}
