/*
 * Builds call ids from the current user id, the millisecond clock and a two-digit counter shared
 * by all threads through the synchronized method.
 */
package com.calvodor.multiVoice.util;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

/**
 * 描述：工具类
 */
public class Util {

	private static int callIdIndex = 0;

	/**
	 * 生成一个callid,由用户账号、当前时间和两位序号组成
	 */
	public static synchronized String createNewCallId() {
		// Incremented before use, so the first id ends in -01, the 99th in -99 and the 100th wraps
		// to -00.
		callIdIndex++;
		if (callIdIndex >= 100)
			callIdIndex = 0;

		String callId = "";
		if (callIdIndex < 10) {
			callId = String.format(Locale.US, "%s-%s-0%d", RKCloud.getUid(), System.currentTimeMillis(), callIdIndex);
		} else {
			callId = String.format(Locale.US, "%s-%s-%d", RKCloud.getUid(), System.currentTimeMillis(), callIdIndex);
		}
		return callId;
	}
}
