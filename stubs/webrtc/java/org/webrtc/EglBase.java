package org.webrtc;

/** Stand-in for WebRTC's EGL wrapper: there is no GPU rendering here, only the context the renderers share. */
public class EglBase {
	public interface Context {
	}

	private final Context context = new Context() {
	};

	/**
	 * Sets up no EGL display or context, unlike WebRTC's create.
	 */
	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}
}
