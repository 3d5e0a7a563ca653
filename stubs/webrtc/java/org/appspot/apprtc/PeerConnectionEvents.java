/*
 * Callbacks for a peer connection's local SDP, ICE candidates and state, statistics, closing and
 * errors.
 */
package org.appspot.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/** Stand-in for AppRTC's peer connection callbacks. */
public interface PeerConnectionEvents {
	void onLocalDescription(SessionDescription sdp);

	void onIceCandidate(IceCandidate candidate);

	void onIceConnected();

	void onIceDisconnected();

	void onPeerConnectionClosed();

	void onPeerConnectionStatsReady(StatsReport[] reports);

	void onPeerConnectionError(String description);

	void onIceGatheringStateChange(PeerConnection.IceGatheringState state);
}
