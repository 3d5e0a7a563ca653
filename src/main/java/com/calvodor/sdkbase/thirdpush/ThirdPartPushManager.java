/*
 * Holds one eagerly built instance, reached through getPush, along with static setters for vendor
 * app ids. Every method takes its arguments and returns without effect, so no token is ever
 * requested, delivered or unbound here.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

/**
 * Vendor push (Xiaomi, Huawei) is not part of this build: a plain stand-in whose push does
 * nothing and never hands a token to RKCloudImpl.onReceiveToken, so MQTT is the only push.
 */
public class ThirdPartPushManager {
	private static final ThirdPartPushManager push = new ThirdPartPushManager();

	public static ThirdPartPushManager getPush() {
		return push;
	}

	public static void setMiPushAppIdAndAppKey(String appId, String appKey) {
	}

	public static void setHuaweiAppId(String appId) {
	}

	public void clearNotification(Context context) {
	}

	public void requestToken() {
	}

	public void startPush() {
	}

	public void stopPush(String token) {
	}
}
