/*
 * The public face of the meeting module. The single instance comes from RKCloudMeetingManagerImpl.
 * A meeting is entered by dial or joinMeeting, which report state through
 * RKCloudMeetingStateCallBack. After that, members can be invited, listed, muted and timed until
 * hangup.
 */
package com.calvodor.multiVoice;

import com.calvodor.multiVoice.impl.RKCloudMeetingManagerImpl;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;

import java.util.List;
import java.util.Map;

/** 多人会议功能业务操作类 */
public abstract class RKCloudMeetingManager {

	/** The one manager; RKCloudMeeting.init must have run. */
	public static RKCloudMeetingManager getInstance() {
		// Returns the implementation's shared instance; it needs RKCloudMeeting.init to have run.
		return RKCloudMeetingManagerImpl.getInnerInstance();
	}

	/** Creates the meeting, or enters it when it exists. */
	public abstract void dial(String meetingId, RKCloudMeetingStateCallBack callback);

	/** Enters the meeting an invitation names. */
	public abstract void joinMeeting(RKCloudMeetingInvitedInfoBean invitedInfo, RKCloudMeetingStateCallBack callback);

	/** Invites accounts into the current meeting; extension reaches them as it is. */
	public abstract void inviteAttendees(List<String> attendees, String extension, RKCloudMeetingRequestCallBack requestCallBack);

	/** The current meeting; null when there is none. */
	public abstract RKCloudMeetingInfo getMeetingInfo();

	/** Seconds since the meeting began for this user. */
	public abstract long getMeetingProgressTime();

	/** The members by account. */
	public abstract Map<String, RKCloudMeetingUserBean> getAttendeeInfos();

	/**
	 * Leaves the current meeting.
	 */
	public abstract void hangup();

	/**
	 * True mutes this user's audio, false unmutes it.
	 */
	public abstract void mute(boolean isMute);
}
