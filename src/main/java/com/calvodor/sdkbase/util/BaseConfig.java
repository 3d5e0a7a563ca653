/*
 * Stores login data and limits as typed key-value pairs in one private SharedPreferences file,
 * through an eager singleton. Every call opens the preferences again from RKCloudImpl.context, so
 * that context must be set before any call, and a later replacement of it takes effect at once.
 * Each write is committed synchronously before the method returns.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvodor.sdkbase.impl.RKCloudImpl;

/**
 * 基础配置: the login data and limits, kept in the app's preferences; each key holds one type.
 */
public class BaseConfig {
	private static final String PREFS_NAME = "rkcloud_base_config";
	private static final BaseConfig mInstance = new BaseConfig();

	public static BaseConfig getInstance() {
		return mInstance;
	}

	/** The preferences of the context RKCloud.init was given last. */
	private SharedPreferences prefs() {
		return RKCloudImpl.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key with a getter of a different type than the one it was stored with makes
	 * SharedPreferences throw ClassCastException, which is why each key keeps to one type.
	 */
	public String getString(String key, String defValue) {
		return prefs().getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs().getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs().getLong(key, defValue);
	}

	public void put(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public void put(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public void put(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		prefs().edit().remove(key).commit();
	}

	/**
	 * Removes every key in this file, including the login data, not only the limits.
	 */
	public void clear() {
		prefs().edit().clear().commit();
	}
}
