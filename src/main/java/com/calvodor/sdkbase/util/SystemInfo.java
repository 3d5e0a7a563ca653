/*
 * Static helpers that read device and app facts from Android: package name, a fixed OS name, OS
 * release, lowercased manufacturer and model, IMSI and IMEI from TelephonyManager, and the
 * RKCLOUD_KEY manifest meta-data.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.Locale;

public class SystemInfo {
	private static final String TAG = SystemInfo.class.getSimpleName();

	public static String getPackage(Context mContext) {
		return mContext.getPackageName();
	}

	public static String getOsName() {
		return "android";
	}

	public static String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getManufacturer() {
		return android.os.Build.MANUFACTURER.toLowerCase(Locale.US).trim();
	}

	public static String getDeviceModel() {
		return android.os.Build.MODEL.toLowerCase(Locale.US).toLowerCase(
				Locale.US).trim();
	}

	public static String getImsi(Context mContext) {
		TelephonyManager telManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telManager.getSubscriberId();
		// A null or empty id is returned as "", so callers get a string rather than null from this
		// branch.
		if (TextUtils.isEmpty(imsi)) {
			imsi = "";
		}
		return imsi;

	}

	public static String getImei(Context mContext) {
		TelephonyManager telManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telManager.getDeviceId();
		if (TextUtils.isEmpty(imei)) {
			imei = "";
		}
		return imei;
	}

	/**
	 * Returns null when the app has no meta-data, no RKCLOUD_KEY entry, or the lookup throws;
	 * thrown errors are only logged.
	 */
	public static String getSystemMetaData(Context mContext) {
		ApplicationInfo info;
		String key = null;
		try {
			info = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			if (null != info)
				if (null != info.metaData) {
					key = info.metaData.getString("RKCLOUD_KEY");
				}
		} catch (Exception e) {
			RKCloudLog.w(TAG, "get client key error, info=" + e.getMessage());
			e.getStackTrace();
		}
		return key;
	}
}
