/*
 * Routes getProfile.do replies from the worker thread to one registered CallBack and holds the
 * app's user-defined message callback. It is a single eager instance whose fields are set and read
 * from different threads.
 */
package com.calvodor.sdkbase.http;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

/**
 * 基础请求回调: hands the profile replies to RKCloudImpl's callback and keeps the app's
 * user-defined message callback.
 */
public class BaseHttpManager implements HttpCallback {
	/** Receives the replies of getProfile.do, on the worker thread. */
	public interface CallBack {
		void doCallBack(Result result);
	}

	private static final BaseHttpManager mInstance = new BaseHttpManager();

	/**
	 * Volatile because the app sets these on its own thread while worker threads read them.
	 */
	private volatile CallBack mCallBack;
	private volatile RKCloudReceivedUserDefinedMsgCallBack mUserDefinedMsgCallBack;

	public static BaseHttpManager getInstance() {
		return mInstance;
	}

	public void setCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	public void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack callBack) {
		mUserDefinedMsgCallBack = callBack;
	}

	public RKCloudReceivedUserDefinedMsgCallBack getOnRKCloudReceivedUserDefinedMsgCallBack() {
		return mUserDefinedMsgCallBack;
	}

	@Override
	public void onThreadResponse(Result result) {
		// The local copy means a concurrent setCallBack(null) between the check and the call
		// cannot cause a NullPointerException.
		CallBack callBack = mCallBack;
		if (callBack != null) {
			callBack.doCallBack(result);
		}
	}

	@Override
	public void onThreadProgress(Progress progress) {
	}
}
