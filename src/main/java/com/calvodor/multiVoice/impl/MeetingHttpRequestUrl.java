/*
 * Relative paths of the voice-meeting HTTP endpoints, each formed by appending a .do name to the
 * shared /3.0/ prefix, so changing BASE moves all three.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.sdkbase.Type;

/**
 * 描述：语音会议请求URL 接口地址
 */
class MeetingHttpRequestUrl extends Type {
	public static final String BASE = "/3.0/";
	public static final String GET_ROOM_URL = BASE + "getRoom.do";				// 获取房间接口
	public static final String GET_MEETINGINFO_URL = BASE + "getMeetingInfo.do";// 获取会议信息接口
	public static final String PUSH_MESSAGE = BASE + "pushMessage.do";			// 推送消息接口
}
