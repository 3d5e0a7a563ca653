/*
 * Holds a static RKCloudMeetingManagerImpl that is filled in only after the base SDK reports
 * successful initialisation. When the SDK is not ready, init logs a warning and does nothing else.
 * init registers the invite callback on the shared instance before calling its init, and unInit
 * does nothing until init has succeeded.
 */
package com.calvodor.multiVoice;

import com.calvodor.multiVoice.impl.RKCloudMeetingManagerImpl;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingInviteCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

/**
 * RKCloudMeeting类，用于初始化RKCloudMeetingManagerImpl类实例
 */
public class RKCloudMeeting {
	
	private static final String TAG = RKCloudMeeting.class.getSimpleName();
	public static RKCloudMeetingManagerImpl rkCloudMeetingManager = null;
	
	private RKCloudMeeting(){};
	
	/**
	 * 作用：初始化RKCloudMeetingManagerImpl类
	 * @param inviteCallBack：邀请人员回调函数
	 */
	public static void init(RKCloudMeetingInviteCallBack inviteCallBack) {
		if(RKCloud.isSDKInitSuccess()) {
			rkCloudMeetingManager = RKCloudMeetingManagerImpl.getInnerInstance();
			rkCloudMeetingManager.setRKCloudMeetingInviteCallBack(inviteCallBack);
			rkCloudMeetingManager.init();
		}
		else {
			RKCloudLog.w(TAG, "RKCloud has not been init.");
		}
	}
	
	/**
	 * 作用：反初始化时调用，释放内存并且设置RKCloudMeetingManagerImpl实例为空
	 */
	public static void unInit() {
		if (rkCloudMeetingManager != null) {
			// unInit runs on the shared inner instance, and then the static reference is cleared
			// so that a second call does nothing.
			RKCloudMeetingManagerImpl.getInnerInstance().unInit();
			rkCloudMeetingManager = null;
		}
	}
}
