/*
 * Builds fresh HTTP/1.1 parameter sets with a UTF-8 content charset from a stateless shared
 * instance.
 */
package com.calvodor.android.http;

import org.apache.http.HttpVersion;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 请求参数: each call gives a new set, so a request may change its own without touching others.
 */
public class CommonHttpParams {
	private static final CommonHttpParams mInstance = new CommonHttpParams();

	public static CommonHttpParams getInstance() {
		return mInstance;
	}

	public HttpParams getHttpParams() {
		// A new BasicHttpParams on every call, so one request's changes never reach another's.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		return params;
	}
}
