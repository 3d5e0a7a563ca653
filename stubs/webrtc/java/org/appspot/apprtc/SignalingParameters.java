package org.appspot.apprtc;

import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** Stand-in for AppRTC's signalling settings: the ICE servers, which side offers, and the offer an answerer got. */
public class SignalingParameters {
	public final List<PeerConnection.IceServer> iceServers;
	public final boolean initiator;
	public final SessionDescription offerSdp;

	public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator, SessionDescription offerSdp) {
		this.iceServers = iceServers;
		this.initiator = initiator;
		this.offerSdp = offerSdp;
	}
}
