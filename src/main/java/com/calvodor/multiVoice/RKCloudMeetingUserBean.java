/*
 * Mutable holder for one meeting attendee's account and mute flag, with the flag false until it is
 * set. The DAO builds its Impl subtype from table rows.
 */
package com.calvodor.multiVoice;

/**
 * 多人会议用户信息实体类
 */
public class RKCloudMeetingUserBean {
	/** 账号 */
	String account;
	
	/** 禁言状态 */
	boolean rkIsMute = false;

	/** 设置会议成员的账号
	 */
	public void setAttendeeAccount(String attendeeAccount) {
		this.account = attendeeAccount;
	}
	
	/** 获取此会议成员的账号
	 */
	public String getAttendeeAccount() { 
		return account;
	}

	/** 获取禁言状态
	 * @return 是否被禁言
	 */
	public boolean isMute() {
		return rkIsMute;
	}
	
	/** 设置禁言状态
	 */
	public void setMute(boolean isMute) {
		this.rkIsMute = isMute;
	}
}
