/*
 * Keeps the incoming and outgoing ring names in a private preferences file per account.
 */
package com.calvodor.av.impl;

import android.content.Context;
import android.content.SharedPreferences;

/** 音视频配置: the account's ring settings, kept in the app's preferences. */
class AVConfigManager {
	private static final String KEY_IN_CALL_RING = "av.incall.ring";
	private static final String KEY_OUT_CALL_RING = "av.outcall.ring";

	private final SharedPreferences prefs;

	AVConfigManager(Context context, String account) {
		// The file name includes the account, so each account keeps its own ring settings.
		prefs = context.getSharedPreferences("rkcloud_av_config_" + account, Context.MODE_PRIVATE);
	}

	String getInCallRing() {
		// "" until a ring has been set.
		return prefs.getString(KEY_IN_CALL_RING, "");
	}

	void setInCallRing(String ringName) {
		// commit writes synchronously, so the value is stored by the time this returns.
		prefs.edit().putString(KEY_IN_CALL_RING, ringName).commit();
	}

	String getOutCallRing() {
		return prefs.getString(KEY_OUT_CALL_RING, "");
	}

	void setOutCallRing(String ringName) {
		prefs.edit().putString(KEY_OUT_CALL_RING, ringName).commit();
	}
}
