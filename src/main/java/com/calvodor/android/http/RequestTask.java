/*
 * Runs one HTTP request on whichever thread executes it and hands the outcome to the request's
 * callback. run checks the request's cancel flag before and after HttpUtil.processRequest, copies
 * obj and arg0 from the request onto the Result, and then calls mHttpCallback.onThreadResponse on
 * that same worker thread, or only logs a warning when no callback is set.
 */
package com.calvodor.android.http;

import android.util.Log;

import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

/**
 * http请求任务
 */
public class RequestTask implements Runnable
{
    private static final String TAG = RequestTask.class.getSimpleName();
	// 网络请求
	private final Request request;

	public RequestTask(Request request)
	{
		this.request = request;
	}
	
	public Request getRequest()
    {
        return request;
    }

    @Override
	public void run() { // 如果没有取消, 开始处理请求
		// A request cancelled before it starts makes no network call at all.
		if(request.isCancel()) {
		    RKCloudLog.log(Log.WARN, TAG, new StringBuilder("requestId ").append(request.requesterId).append(", was cancelEd_11111111").toString());
            return;
		}
		
		// For GET the logged url is request.url alone; for other methods the host name is put in
		// front of it.
		RKCloudLog.log(Log.DEBUG, TAG, String.format("--run--start new DoRquestThread url=%s", request.method==Request.Method.GET ? request.url :request.host.getHostName()+request.url));
		
		Result result = HttpUtil.processRequest(request);
		result.obj = request.obj;
		result.arg0 = request.arg0;
		
		// A request cancelled while the call was in flight has still used the network, but its
		// result is dropped here and the callback never fires.
		if(request.isCancel()) {
            RKCloudLog.log(Log.WARN, TAG, new StringBuilder("requestId ").append(request.requesterId).append(", was cancelEd_22222222").toString());
            return;
        }
		
		// 请求返回结果
		if (request.mHttpCallback != null) {
		    request.mHttpCallback.onThreadResponse(result);
        }
		else {
            RKCloudLog.log(Log.WARN, TAG, new StringBuilder("requestId ").append(request.requesterId).append(", http callback was null.").toString());
        }

		RKCloudLog.log(Log.DEBUG, TAG, String.format("DoRquestThread--run--end new DoRquestThread url=%s", request.method==Request.Method.GET ? request.url :request.host.getHostName()+request.url));
	}
}
