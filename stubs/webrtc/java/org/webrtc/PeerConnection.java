package org.webrtc;

/** Stand-in for WebRTC's peer connection: the types the SDK names. */
public class PeerConnection {
	public enum IceGatheringState {
		NEW, GATHERING, COMPLETE
	}

	public static class IceServer {
		public final String uri;
		public final String username;
		public final String password;

		public IceServer(String uri) {
			this(uri, "", "");
		}

		public IceServer(String uri, String username, String password) {
			this.uri = uri;
			this.username = username;
			this.password = password;
		}
	}
}
