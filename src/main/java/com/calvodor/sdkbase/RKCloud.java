/*
 * The SDK's static entry point. Every method forwards to RKCloudImpl, its state, or its shared
 * rkCloudHttpKit. Settings and callbacks are registered, init signs a user in, and the getters
 * expose that user and the server's limits. The three request methods tag each module's requests
 * with a module number.
 */
package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;

import org.apache.http.HttpHost;

/**
 * RKCloud: the SDK's entry for the app and for the chat, call and meeting modules.
 */
public class RKCloud {

	/** Receives the messages of one module type (1 chat, 2 calls, 3 meetings). */
	public interface MessageCallBack {
		void onMessageReceive(ArrayList<String> messages);
	}

	public static void setRootHost(String host, int port) {
		RKCloudImpl.setRootHost(host, port);
	}

	public static void setDebugMode(boolean enable) {
		RKCloudImpl.setDebugMode(enable);
	}

	public static void setRKCloudLogCallBack(RKCloudLogCallBack callback) {
		RKCloudImpl.setRKCloudLogCallBack(callback);
	}

	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
		RKCloudImpl.setOnRKCloudFatalExceptionCallBack(callBack);
	}

	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack listener) {
		RKCloudImpl.setOnRKCloudReceivedUserDefinedMsgCallBack(listener);
	}

	/**
	 * Result arrives through initCallBack. isSDKInitSuccess reports the outcome afterwards.
	 */
	public static void init(Context appContext, String userName, String pwd, InitCallBack initCallBack) {
		RKCloudImpl.init(appContext, userName, pwd, initCallBack);
	}

	public static void unInit() {
		RKCloudImpl.unInit();
	}

	public static boolean isSDKInitSuccess() {
		return RKCloudImpl.isSDKInitSuccess();
	}

	/**
	 * Reads RKCloudImpl's field directly, so it is whatever that field holds, including before
	 * init.
	 */
	public static Context getContext() {
		return RKCloudImpl.context;
	}

	public static HttpHost getAPIHost() {
		return RKCloudImpl.getAPIHost();
	}

	public static String getUserName() {
		return RKCloudImpl.getUserName();
	}

	public static String getPwd() {
		return RKCloudImpl.getPwd();
	}

	public static String getUid() {
		return RKCloudImpl.getUid();
	}

	public static int getMaxNumOfCreateGroups() {
		return RKCloudImpl.getMaxNumOfCreateGroups();
	}

	public static int getMaxNumOfGroupUsers() {
		return RKCloudImpl.getMaxNumOfGroupUsers();
	}

	public static long getMediaMmsMaxSize() {
		return RKCloudImpl.getMediaMmsMaxSize();
	}

	public static int getAudioMmsMaxDuration() {
		return RKCloudImpl.getAudioMmsMaxDuration();
	}

	public static int getVideoMmsMaxDuration() {
		return RKCloudImpl.getVideoMmsMaxDuration();
	}

	public static String notificationDisplayName() {
		return RKCloudImpl.notificationDisplayName();
	}

	/** Sends content to another account of the same app; serverKey is the app's server key. */
	public static void sendUserDefinedMsg(String destAccount, String content, String serverKey,
			RKCloudImpl.RKCloudSendUserMsgCallBack callBack) {
		// Goes through the same rkCloudHttpKit instance as the request methods below.
		RKCloudImpl.rkCloudHttpKit.sendUserDefinedMsg(destAccount, content, serverKey, callBack);
	}

	/**
	 * modelType uses the numbers the request methods below pass: 1 chat, 2 audio and video calls,
	 * 3 meetings.
	 */
	public static void setMessageCallBack(int modelType, MessageCallBack callBack) {
		RKCloudImpl.setMessageCallBack(modelType, callBack);
	}

	/**
	 * chatRequest passes 1, avRequest 2 and multiVoiceRequest 3 to realRequest. These match the
	 * MessageCallBack module numbers, so a module's requests and messages share one tag.
	 */
	public static void chatRequest(Request request) {
		RKCloudImpl.rkCloudHttpKit.realRequest(request, 1);
	}

	public static void avRequest(Request request) {
		RKCloudImpl.rkCloudHttpKit.realRequest(request, 2);
	}

	public static void multiVoiceRequest(Request request) {
		RKCloudImpl.rkCloudHttpKit.realRequest(request, 3);
	}
}
