/*
 * Static helpers that pick audio settings from the device: the audio mode from the SDK level, the
 * stream type from a small brand and model table, and camera presence from the package manager.
 */
package com.calvodor.av.util;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

public class AVAudioUtils {

	/**
	 * 获得当前系统版本决定audio mode
	 */
	public static int getAudioMode() {
		int audioMode = AudioManager.MODE_NORMAL;
		int sdkVersion = getAndroidSDKVersion();
		// Levels above 10 get MODE_IN_COMMUNICATION; level 10 and below get MODE_IN_CALL.
		if (sdkVersion > 10) {
			audioMode = AudioManager.MODE_IN_COMMUNICATION;
		} else {
			audioMode = AudioManager.MODE_IN_CALL;
		}
		return audioMode;
	}

	public static int getStreamType() {
		int streamType = AudioManager.STREAM_VOICE_CALL;
		String model = getDeviceModel();
		String brand = getBrand();

		// Brand and model are compared with spaces removed and in lower case, e.g. model "HUAWEI
		// G520-0000" becomes "huaweig520-0000"; every Xiaomi device and the two listed models use
		// STREAM_MUSIC, and all others use STREAM_VOICE_CALL.
		if ("xiaomi".equals(brand)) {
			streamType = AudioManager.STREAM_MUSIC;

		} else if ("sony".equals(brand)) {
			if ("l36h".equals(model)) {
				streamType = AudioManager.STREAM_MUSIC;
			}

		} else if ("huawei".equals(brand)) {
			if ("huaweig520-0000".equals(model)) {
				streamType = AudioManager.STREAM_MUSIC;
			}
		}
		return streamType;
	}

	/**
	 * Check if this device has a camera
	 */
	public static boolean checkCameraHardware() {
		// Returns false while the SDK has no context.
		if (RKCloud.getContext() != null
				&& RKCloud.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;

		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * 系统版本号
	 */
	private static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * 手机型号
	 */
	private static String getDeviceModel() {
		String ret = Build.MODEL;
		// The pattern " +" removes every run of spaces, not just leading or trailing ones.
		ret = ret.replaceAll(" +", "");

		return ret != null ? ret.toLowerCase(Locale.US) : "unknown";
	}

	/**
	 * 手机品牌
	 */
	private static String getBrand() {
		String ret = Build.BRAND;
		ret = ret.replaceAll(" +", "");

		return ret != null ? ret.toLowerCase(Locale.US) : "unknown";
	}

	/**
	 * 获得生产厂家
	 */
	private static String getManufacturer() {
		String ret = Build.MANUFACTURER;
		ret = ret.replaceAll(" +", "");

		return ret != null ? ret.toLowerCase(Locale.US) : "unknown";
	}

}
