/*
 * Entry point for the audio/video feature. init runs only after the base SDK reports successful
 * initialization. It stores the singleton manager in a static field, registers the new-call
 * callback on it, and then initializes the implementation. unInit tears the implementation down
 * and clears the field. While the field is null, before init or after unInit,
 * setRKCloudAVStateCallBack ignores its argument.
 */
package com.calvodor.av;

import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;

/**
 * RKCloudAV主要功能入口 
 * 主要提供：
 * <ul><li>新音视频呼叫事件接收
 * <li>全局音视频事件监听接收</ul>
 */
public class RKCloudAV {

    private static final String TAG = RKCloudAV.class.getSimpleName();
    
   	public static RKCloudAVManager rkCloudAVManager;//音视频功能操作业务类
    
    private RKCloudAV() {
    }
   
    public static void init(RKCloudAVNewCallCallBack newCallCallBack) {
    	// 判断是否初始化
    	if (!RKCloud.isSDKInitSuccess()) {
    		// The early return leaves rkCloudAVManager as it was, null on a first call, so later
    		// state-callback registrations are dropped.
    		RKCloudLog.w(TAG, "RKCloudAV init was called, but not Initialization.");
    		return;
    	}
    	
        rkCloudAVManager = RKCloudAVManagerImpl.getInstance();
        // The new-call callback is registered before the implementation's init runs.
        rkCloudAVManager.setNewCallCallBack(newCallCallBack);//设置新请求呼叫监听
        RKCloudAVManagerImpl.getInstance().init();
    }

    /**
     * 反初始化音视频功能
     */
    public static void unInit() {
        if (rkCloudAVManager != null) {
        	RKCloudAVManagerImpl.getInstance().unInit();
            // Clearing the field makes repeated unInit calls no-ops until init succeeds again.
            rkCloudAVManager = null;
        }
    }
    
    /**
     * 设置监听呼叫状态接口
     */
    public static void setRKCloudAVStateCallBack(RKCloudAVStateCallBack rKCloudAVStateCallBack) {
        if (rkCloudAVManager != null) {
            rkCloudAVManager.setRKCloudAVStateCallBack(rKCloudAVStateCallBack);
        }
    }
}
