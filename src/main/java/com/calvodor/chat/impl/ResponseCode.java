/*
 * Integer result codes for chat-layer calls, grouped by range: 1006 for chat, 2001 to 2007 for
 * multimedia messages and 3001 to 3011 for groups.
 */
package com.calvodor.chat.impl;

import com.calvodor.sdkbase.RKCloudBaseApiResponseCode;

/**
 * Because it extends the base SDK response-code interface, one reference to this type reaches
 * these codes and the inherited base codes together.
 */
public interface ResponseCode extends RKCloudBaseApiResponseCode {

	// 聊天接口域
	public final static int ILLEGAL_RECEIVER = 1006;// 接收者不合法

	// 彩信接口域
	public final static int MMS_FILESIZE_EXCEED = 2001; // 彩信大小超过上限
	public final static int SEND_MMS_FAILED = 2002; // 发送彩信失败
	public final static int MMS_NOTEXIST_IN_SERVER = 2006;//彩信在服务器端不存在
	public final static int MMS_REVOKE_TIMEOUT = 2007;// 彩信撤回超时

	// 群组相关接口
	public final static int GROUP_USERS_COUNT_BEYOND = 3001;// 添加群组成员时，群组成员数量已经超过上限
	public final static int GROUP_COUNT_BEYOND = 3002;// 群组数量已达到上限
	public final static int CREATE_GROUP_FAILED = 3003;// 创建群组失败
	public final static int GROUP_NOT_EXIST = 3004;// 群不存在
	public final static int INVITE_FAILED = 3005;// 邀请成员进群失败
	public final static int UNUSER_IN_GROUP = 3006;// 被踢成员不在群中
	public final static int UN_KICK_AUTH = 3008;// 没有权限踢其他人出群
	public final static int UN_INVITE_AUTH = 3009;// 没有权限邀请其他人进群
	public final static int INVITE_USER_EXIST = 3010;// 被邀请的成员已经在群里
	public final static int NOT_GROUP_CREATER = 3011;// 不是群主
}
