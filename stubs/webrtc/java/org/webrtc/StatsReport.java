package org.webrtc;

/** Stand-in for WebRTC's statistics report; the stand-in peer connection makes none. */
public class StatsReport {
}
