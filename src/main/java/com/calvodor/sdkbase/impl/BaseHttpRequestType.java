/*
 * Each request id is taken in turn from the counter base inherited from Type with getAndIncrement,
 * so the ids follow the order declared here, and BASE_GET_MESSAGE is the one BaseMessageManager
 * answers to.
 */
package com.calvodor.sdkbase.impl;

import com.calvodor.sdkbase.Type;

/**
 * 描述：基础请求类型
 */
public class BaseHttpRequestType extends Type {
	public static final int BASE_GET_PROFILE = base.getAndIncrement();		// 登录
	public static final int BASE_UPDATE_PROFILE = base.getAndIncrement();	// 更新资料
	public static final int BASE_SEND_USER_MESSAGE = base.getAndIncrement();// 发送用户自定义消息
	public static final int BASE_ACK_MESSAGE = base.getAndIncrement();		// 确认消息
	public static final int BASE_GET_MESSAGE = base.getAndIncrement();		// 获取消息
	public static final int BASE_PUSH_MESSAGE = base.getAndIncrement();	// 推送消息
}
