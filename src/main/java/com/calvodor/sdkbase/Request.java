/*
 * One API request: where it goes, its parameters and files, how its reply is handled, and where
 * answers go. Each instance gets a unique id used to find and abort it.
 */
package com.calvodor.sdkbase;

import com.calvodor.android.http.HttpUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;

/**
 * 网络请求: one request to the API server, run by HttpKit and answered through mHttpCallback.
 */
public class Request {
	public enum Method {
		GET, POST
	}

	/** NORMAL: form or multipart POST; FILE: the reply body is saved to filePath; MESSAGE: message fetch. */
	public enum RequestType {
		NORMAL, FILE, MESSAGE
	}

	/**
	 * Shared by every Request, so the first made is "request_1", the next "request_2", and so on.
	 */
	private static final AtomicLong nextId = new AtomicLong(0);

	public int type;
	public HttpHost host;
	public String url;
	public Method method = Method.POST;
	public RequestType requestType = RequestType.NORMAL;
	public HashMap<String, String> params = new HashMap<String, String>();
	public HashMap<String, File> files;
	public String filePath;
	public Map<String, Object> extraData;
	public HttpCallback mHttpCallback;
	public Object obj;
	public String arg0;
	/** Unique per request unless the caller sets its own. */
	public String requesterId = "request_" + nextId.incrementAndGet();

	/**
	 * Volatile because cancelRequest may be called from a thread other than the one running the
	 * request.
	 */
	private volatile boolean cancel = false;

	public Request(int type, HttpHost host, String url) {
		this.type = type;
		this.host = host;
		this.url = url;
	}

	public boolean isCancel() {
		return cancel;
	}

	/** Drops the answer of a queued request and aborts one already running. */
	public void cancelRequest() {
		// The flag drops the answer of a queued request. The HttpUtil call aborts one in progress,
		// matched by requesterId.
		cancel = true;
		HttpUtil.cancelRequest(requesterId);
	}
}
