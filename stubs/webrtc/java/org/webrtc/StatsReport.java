package org.webrtc;

/** Stand-in for WebRTC's statistics report; the stand-in peer connection, with no media, has none to give. */
public class StatsReport {
}
