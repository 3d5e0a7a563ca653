/*
 * Request type numbers for the chat module. They are drawn at class initialization from the
 * counter that every Type subclass shares. The actual values therefore depend on which module's
 * class initializes first. Compare them only through these constants; never hard-code or store the
 * numbers.
 */
package com.calvodor.chat.manager;

import com.calvodor.sdkbase.Type;

/**
 * 描述：聊天请求类型
 */
class ChatRequestType extends Type {
	/**
	 * getAndIncrement returns the counter and then raises it. If this class initializes first,
	 * SET_MSG_REMIND is 1, GET_MSG_REMIND is 2, and so on up to LEAVE_GROUP at 16.
	 */
	public static final int SET_MSG_REMIND = base.getAndIncrement();			// 设置消息提醒
	public static final int GET_MSG_REMIND = base.getAndIncrement();			// 获取消息提醒
	public static final int SEND_MMS = base.getAndIncrement();				// 发送单聊消息
	public static final int SEND_MMS_GROUP = base.getAndIncrement();			// 发送群消息
	public static final int REVOKE_MESSAGE = base.getAndIncrement();			// 撤回消息
	public static final int GET_MMS_THUMB = base.getAndIncrement();			// 下载缩略图
	public static final int GET_MMS_MEDIA = base.getAndIncrement();			// 下载多媒体文件
	public static final int GET_ALL_GROUPS_INFO = base.getAndIncrement();		// 获取所有群信息
	public static final int GET_GROUP_INFO = base.getAndIncrement();			// 获取群信息
	public static final int GET_GROUP_MEMBER_INFO = base.getAndIncrement();	// 获取群成员
	public static final int CREATE_GROUP = base.getAndIncrement();			// 创建群
	public static final int UPDATE_GROUP_INFO = base.getAndIncrement();		// 修改群信息
	public static final int OPERATE_GROUP_AUTHORITY = base.getAndIncrement();	// 修改邀请权限
	public static final int INVITE_GROUP = base.getAndIncrement();			// 邀请入群
	public static final int KICK_FROM_GROUP = base.getAndIncrement();			// 踢出群
	public static final int LEAVE_GROUP = base.getAndIncrement();				// 退出群
}
