package org.appspot.apprtc;

/** Stand-in for AppRTC's peer connection settings. */
public class PeerConnectionParameters {
	public final boolean videoCallEnabled;
	public final int videoWidth;
	public final int videoHeight;
	public final int videoFps;

	public PeerConnectionParameters(boolean videoCallEnabled, int videoWidth, int videoHeight, int videoFps,
			int videoStartBitrate, String videoCodec, int audioStartBitrate, String audioCodec) {
		this.videoCallEnabled = videoCallEnabled;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
		this.videoFps = videoFps;
	}
}
