/*
 * Request type ids for the voice-meeting HTTP calls, each constant taking the next value from
 * base.getAndIncrement() in declaration order.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.sdkbase.Type;

/**
 * 描述：语音会议请求类型
 */
class MeetingHttpRequestType extends Type {
	public static final int MULTI_VOICE_GET_ROOM = base.getAndIncrement();	// 获取房间
	public static final int MULTI_VOICE_GET_ROOM_INFO = base.getAndIncrement();// 获取会议信息
	public static final int MULTI_VOICE_PUSH_MSG = base.getAndIncrement();	// 推送消息
}
