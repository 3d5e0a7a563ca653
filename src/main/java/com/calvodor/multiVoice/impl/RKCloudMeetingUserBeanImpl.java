/*
 * Holds one meeting participant's account, role and state as public fields; role starts at 0.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;

/**
 * 描述：会议参与用户数据类
 */
public class RKCloudMeetingUserBeanImpl extends RKCloudMeetingUserBean{
	public String uid;	// 用户账号
	public int role = 0;// 当前用户角色
	public int state; 	// 用户当前状态
}
