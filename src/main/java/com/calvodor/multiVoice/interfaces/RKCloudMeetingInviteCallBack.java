/*
 * Delivers a batch of meeting invitations to the app.
 */
package com.calvodor.multiVoice.interfaces;

import com.calvodor.multiVoice.RKCloudMeetingInvitedInfoBean;

import java.util.List;

/** Invitations to meetings. */
public interface RKCloudMeetingInviteCallBack {
	void onInviteToMeeting(List<RKCloudMeetingInvitedInfoBean> invitedInfos);
}
