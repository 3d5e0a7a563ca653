/*
 * A lazily created singleton that reports the fixed size of one message fetch, 20.
 * BaseMessageManager compares each page against this size to decide whether to fetch again.
 */
package com.calvodor.sdkbase.impl;

import android.content.Context;

/**
 * 获取消息: how many messages one getMessage.do asks for.
 */
public class GetMessage {
	private static final int COUNT_OF_GET_MESSAGE = 20;
	private static GetMessage mInstance;

	private GetMessage() {
	}

	public static synchronized GetMessage getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GetMessage();
		}
		return mInstance;
	}

	public int getCountOfGetMessage() {
		return COUNT_OF_GET_MESSAGE;
	}
}
