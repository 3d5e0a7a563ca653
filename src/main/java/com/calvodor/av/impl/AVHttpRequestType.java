/*
 * Request type codes for the call module's HTTP requests.
 */
package com.calvodor.av.impl;

import com.calvodor.sdkbase.Type;

/**
 * 描述：音视频请求类型
 */
public class AVHttpRequestType extends Type {
	/**
	 * Each constant takes the next value of the counter shared through Type, so the numbers depend
	 * on how far that counter has advanced when this class loads.
	 */
	public static final int AV_GET_RS = base.getAndIncrement();		// 获取RS地址
	public static final int AV_NEW_CALL = base.getAndIncrement();		// 发起新呼叫
	public static final int AV_PUSH_AV_CMD = base.getAndIncrement();	// 推送音视频命令
}
