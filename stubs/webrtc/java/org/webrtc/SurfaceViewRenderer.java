package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Stand-in for WebRTC's video renderer: a plain SurfaceView that draws nothing. */
public class SurfaceViewRenderer extends SurfaceView {
	public SurfaceViewRenderer(Context context) {
		super(context);
	}

	/**
	 * Does nothing, where WebRTC's init starts an EGL render thread.
	 */
	public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
	}
}
