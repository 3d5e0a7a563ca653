/*
 * The state and invitation data of the current meeting.
 */
package com.calvodor.multiVoice;

/** The current meeting. */
public class RKCloudMeetingInfo {
	/** 2 dialing, 5 joining, 3 in the meeting, 4 ended */
	public int callState;
	/** what the invitation carried */
	public String extension;

	public int getCallState() {
		return callState;
	}

	public String getExtension() {
		return extension;
	}
}
