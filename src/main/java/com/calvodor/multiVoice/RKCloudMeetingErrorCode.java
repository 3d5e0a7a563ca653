/*
 * Defines the meeting error codes as consecutive integers counted from a base value, extending the
 * shared SDK error-code class.
 */
package com.calvodor.multiVoice;

import com.calvodor.sdkbase.RKCloudErrorCode;

/**
 * RKCloudMeeting语音服务错误码定义类
 */
public class RKCloudMeetingErrorCode extends RKCloudErrorCode {
	
	/**
	 * Base of the meeting range, so the four codes below are 4000, 4001, 4002 and 4003.
	 */
	private static final int MEETING_STARTINT = 4000;
	 
	/**
	 * 定义：会议相关错误码，未知原因
	 */
	public static final int MEETING_CONF_NO_REASON = MEETING_STARTINT;
	
	/**
	*  定义：会议相关错误码，会议不存在
	*/
	public static final int MEETING_CONF_NOT_EXIST = MEETING_STARTINT + 1;
	
	/**
	*  定义：会议相关错误码，不能拉取自己加入会议
	*/
	public static final int MEETING_CONF_CANNOT_INVITE_OWN = MEETING_STARTINT + 2;
	
	/**
	*  定义：会议相关错误码，拨打会议超时
	*/
	public static final int MEETING_CONF_DIAL_TIMEOUT = MEETING_STARTINT + 3;

}
