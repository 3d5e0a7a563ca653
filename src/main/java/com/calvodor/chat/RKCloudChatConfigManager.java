/*
 * Stores the new-message remind settings in a private SharedPreferences file. One shared instance
 * is kept per Context object. Writes reach storage before the setter returns.
 */
package com.calvodor.chat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 聊天配置: the new-message remind settings, kept in the app's preferences. An unset setting
 * reads as enabled, as the server's default.
 */
public class RKCloudChatConfigManager {
	private static final String PREFS_NAME = "rkcloud_chat_config";
	private static RKCloudChatConfigManager mInstance;

	private final Context context;
	private final SharedPreferences prefs;

	private RKCloudChatConfigManager(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized RKCloudChatConfigManager getInstance(Context context) {
		// The comparison is by identity, so passing a different Context object, such as an
		// activity instead of the application, replaces the shared instance.
		if (mInstance == null || mInstance.context != context) {
			mInstance = new RKCloudChatConfigManager(context);
		}
		return mInstance;
	}

	public void setMsgRemindBoolean(String key, boolean value) {
		// commit() writes synchronously and blocks until the preference is stored.
		prefs.edit().putBoolean(key, value).commit();
	}

	public void setMsgRemindString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key) {
		// The default true is what makes an unset setting read as enabled. String settings default
		// to "" instead.
		return prefs.getBoolean(key, true);
	}

	public String getString(String key) {
		return prefs.getString(key, "");
	}
}
