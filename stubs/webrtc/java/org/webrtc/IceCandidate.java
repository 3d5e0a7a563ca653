package org.webrtc;

/** Stand-in for WebRTC's ICE candidate: the media section it belongs to and its SDP line. */
public class IceCandidate {
	public String sdpMid;
	public String sdp;
}
