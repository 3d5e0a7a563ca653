package org.webrtc;

/** Stand-in for WebRTC's renderer helpers: the events a renderer reports. */
public class RendererCommon {
	/**
	 * Declares no callbacks, where WebRTC's has onFirstFrameRendered and onFrameResolutionChanged.
	 */
	public interface RendererEvents {
	}
}
