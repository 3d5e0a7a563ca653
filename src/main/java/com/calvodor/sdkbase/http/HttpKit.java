/*
 * Runs requests on a pool of five threads and records each by requesterId until it ends, so it can
 * be aborted or all can be cleared. Message fetches are also merged. While one runs, further fetch
 * calls only set a flag, and one new getMessage call follows when it finishes.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;

import com.calvodor.android.http.HttpUtil;
import com.calvodor.android.http.RequestTask;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 请求执行: runs each request as a RequestTask on a worker pool and keeps it until it ends, so
 * that it can be aborted; message fetches run one at a time.
 */
public class HttpKit {
	private static HttpKit mInstance;

	private final ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Entries are added before the task is queued and removed in its finally block, so only
	 * requests not yet finished are here.
	 */
	private final Map<String, Request> running = new ConcurrentHashMap<String, Request>();
	private final AtomicBoolean fetching = new AtomicBoolean(false);
	private final AtomicBoolean fetchAgain = new AtomicBoolean(false);

	private HttpKit() {
	}

	public static synchronized HttpKit getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new HttpKit();
		}
		return mInstance;
	}

	public void execute(Request request) {
		submit(request, null);
	}

	/** A fetch asked for while one runs is made once more after it, with the newest serial. */
	public void getMessageExecute(final Request request) {
		// getAndSet lets only the first caller through. For example, while fetch A runs, calls B
		// and C just set fetchAgain, and after A ends, exactly one getMessage runs.
		if (fetching.getAndSet(true)) {
			fetchAgain.set(true);
			return;
		}
		submit(request, new Runnable() {
			@Override
			public void run() {
				fetching.set(false);
				if (fetchAgain.getAndSet(false)) {
					RKCloudHttpKit.getInstance().getMessage();
				}
			}
		});
	}

	private void submit(final Request request, final Runnable after) {
		// Recorded before queuing, so abortHttpRequest can find a request that is still waiting
		// for a thread.
		running.put(request.requesterId, request);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					new RequestTask(request).run();
				} finally {
					// The two-argument remove deletes the entry only if it is still this request,
					// leaving one later registered under the same id.
					running.remove(request.requesterId, request);
					if (after != null) {
						after.run();
					}
				}
			}
		});
	}

	/** Runs the request on the caller's thread. */
	public Result directRequest(Request request) {
		return HttpUtil.processRequest(request);
	}

	public void abortHttpRequest(String requesterId) {
		Request request = running.remove(requesterId);
		if (request != null) {
			request.cancelRequest();
		}
	}

	/** Cancels every request not yet answered. */
	public void clearHttpRequest() {
		for (String requesterId : running.keySet()) {
			abortHttpRequest(requesterId);
		}
		// Clears a pending re-fetch, so a fetch finishing after this does not start another.
		fetchAgain.set(false);
	}
}
