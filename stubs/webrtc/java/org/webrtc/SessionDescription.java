package org.webrtc;

import java.util.Locale;

/** Stand-in for WebRTC's session description: an SDP text and whether it offers or answers. */
public class SessionDescription {
	public enum Type {
		OFFER, ANSWER;

		/**
		 * "pranswer" throws here, since WebRTC's PRANSWER type is missing.
		 */
		public static Type fromCanonicalForm(String canonical) {
			return valueOf(canonical.toUpperCase(Locale.US));
		}
	}

	public final Type type;
	public final String description;

	public SessionDescription(Type type, String description) {
		this.type = type;
		this.description = description;
	}
}
