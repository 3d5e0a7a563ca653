package org.appspot.apprtc;

/** Stand-in for AppRTC's peer connection settings: of them, the stand-in client uses only whether the call has video. */
public class PeerConnectionParameters {
	public final boolean videoCallEnabled;

	public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
			int videoStartBitrate, String videoCodec, int audioStartBitrate, String audioCodec) {
		// Every argument but videoCallEnabled is dropped, where AppRTC keeps each one.
		this.videoCallEnabled = videoCallEnabled;
	}
}
