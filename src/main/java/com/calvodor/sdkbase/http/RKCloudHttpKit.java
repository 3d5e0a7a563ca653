/*
 * Lazily creates one shared client that turns profile, message and push calls into Request objects
 * carrying form params, then hands them to a static HttpKit to execute. Profile requests go to
 * rootHost and report to BaseHttpManager. Message, ack and push requests go to apiHost, mostly
 * with the session as "ss", and report to BaseMessageManager unless they carry their own callback.
 * apiHost starts equal to rootHost, setApiHost replaces it, and setRootHost resets both.
 * realRequest and directChatRequest let callers send their own requests with the session and ptype
 * added.
 */
package com.calvodor.sdkbase.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.impl.BaseHttpRequestType;
import com.calvodor.sdkbase.impl.BaseMessageManager;
import com.calvodor.sdkbase.impl.GetMessage;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.util.HashMap;

import org.apache.http.HttpHost;

/**
 * 描述：RKCloudHttpKit请求帮助类
 */
public class RKCloudHttpKit {
	private String TAG = getClass().getSimpleName();

	/**
	 * Default host and port, used when RKCloudImpl.rootHost is empty; HOST_PORT also fills in a
	 * missing port in setApiHost.
	 */
	private static final String HOST_URL = "api.voiceplatform.example"; // 开放平台接口默认地址
	private static final int HOST_PORT = 443;
	/**
	 * Host for the session-based message calls; starts equal to rootHost.
	 */
	private HttpHost apiHost; 										// API接口地址
	/**
	 * Host for the two profile calls; replaced only by setRootHost.
	 */
	private HttpHost rootHost = null; 								// API接口地址
	private Context mContext;
	private static RKCloudHttpKit mInstance = null;
	/**
	 * Static but assigned only in the constructor, so it stays null until getInstance has run
	 * once.
	 */
	private static HttpKit mKit = null;

	
	/**
	 * Reads RKCloudImpl.context, rootHost and rootPort once, so later changes to them reach this
	 * instance only through setRootHost; rootPort is used only when rootHost is non-empty.
	 */
	private RKCloudHttpKit() {
		mKit = HttpKit.getInstance(RKCloudImpl.context);
		mContext = RKCloudImpl.context;
		if (!TextUtils.isEmpty(RKCloudImpl.rootHost)) {
			rootHost = new HttpHost(RKCloudImpl.rootHost, RKCloudImpl.rootPort, "https");
		} else {
			rootHost = new HttpHost(HOST_URL, HOST_PORT, "https");
		}
		apiHost = rootHost;
	}

	/**
	 * Created on first call with the root host; the API host then follows the server's "api" host
	 * at login (the saved one on an offline login), and setRootHost sets both again.
	 */
	public static RKCloudHttpKit getInstance() {
		if (null == mInstance) {
			mInstance = new RKCloudHttpKit();;
		}
		return mInstance;
	}

	public HttpHost getApiHost() {
		return apiHost;
	}

	/** The server's "api" host: host[:port] or a URL; an empty value keeps the host in use. */
	public void setApiHost(String apiHost) {
		if (TextUtils.isEmpty(apiHost)) {
			return;
		}
		Uri uri = Uri.parse(apiHost.contains("://") ? apiHost : "https://" + apiHost);
		this.apiHost = new HttpHost(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : HOST_PORT, "https");
	}
	/** 获取个人资料 */
	public void getMyProfile(String key, String username, String pwd, String pkgnm,
			String os, String osv, String sdkver, String mf, String md,
			String cap) {
		Request request = new Request(BaseHttpRequestType.BASE_GET_PROFILE,
				rootHost, "/3.0/getProfile.do");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("key", key);
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);
		// userName and pwd are also attached to the request as obj, separate from the params that
		// are sent.
		HashMap<String, String> obj = new HashMap<String, String>();
		obj.put("userName", username);
		obj.put("pwd", pwd);
		request.obj = obj;
		request.params = params;
		request.mHttpCallback = BaseHttpManager.getInstance();
		mKit.execute(request);
	}

	/** 更新资料 */
	public void updateMyProfile(String session, String key, String username,
			String pwd, String pkgnm, String os, String osv, String sdkver,
			String mf, String md, String cap, String mid) {
		// Uses the same path as getMyProfile; this request differs by its type, the "ss" session
		// param and the optional mid.
		Request request = new Request(BaseHttpRequestType.BASE_UPDATE_PROFILE,
				rootHost, "/3.0/getProfile.do");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ss", session);
		params.put("key", key);
		params.put("username", username);
		params.put("pwd", pwd);
		params.put("pkgnm", pkgnm);
		params.put("os", os);
		params.put("osv", osv);
		params.put("sdkver", sdkver);
		params.put("mf", mf);
		params.put("md", md);
		params.put("cap", cap);

		HashMap<String, String> obj = new HashMap<String, String>();
		// mid is sent and kept in obj only when non-empty; otherwise neither map gets the key.
		if (!(TextUtils.isEmpty(mid))) {
			params.put("mid", mid);
			obj.put("mid", mid);
		}
		obj.put("userName", username);
		obj.put("pwd", pwd);

		request.obj = obj;
		request.params = params;
		request.mHttpCallback = BaseHttpManager.getInstance();
		mKit.execute(request);
	}

	/** 发送用户自定义消息 */
	public void sendUserDefinedMsg(String destAccount, String content,
			String serverKey,final RKCloudImpl.RKCloudSendUserMsgCallBack callBack) {
		// Unlike the other message calls this sends no session, only the user name and the given
		// server key.
		Request req = new Request(BaseHttpRequestType.BASE_SEND_USER_MESSAGE,
				getApiHost(), "/3.0/sendUserMsg.do");
		req.params = new HashMap<String, String>();
		req.params.put("username", RKCloudImpl.getUserName());
		req.params.put("dst", destAccount);
		req.params.put("key", serverKey);
		req.params.put("content", content);

		req.mHttpCallback = new HttpCallback() {

			@Override
			public void onThreadResponse(Result result) {
				if (result.getResultCode() == 0) {
					if (callBack != null) {
						callBack.onSuccess(null);
					}
				} else {
					// 将服务器返回码转换为回调错误码
					int errorCode = 1;
					// Server codes map to callback codes: 1007 becomes 1002, while 2002 and every
					// other non-zero code become 1.
					switch (result.getResultCode()) {
					case 1007:
						errorCode = 1002;
						break;
					case 2002:
						errorCode = 1;
						break;
					default:
						break;
					}
					if (callBack != null) {
						callBack.onFailed(errorCode);
					}
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
				if (callBack != null) {
					callBack.onThreadProgress(progress);
				}
			}
		};
		mKit.execute(req);
	}

	/** 获取离线消息时调用 */
	public void ackMessage(long serial) {
		Request req = new Request(BaseHttpRequestType.BASE_ACK_MESSAGE, getApiHost(),
				"/3.0/ackMessage.do");
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("sl", String.valueOf(serial));
		req.mHttpCallback = BaseMessageManager.getInstance();
		mKit.execute(req);
	}

	/** 获取离线消息 */
	public void getMessage() {
		if (RKCloudImpl.config == null) {
			RKCloudLog.w(TAG, "getMessage do nothing, because config was null.");
			return;
		}

		HttpHost httpHost = getApiHost();
		if (httpHost == null) {
			RKCloudLog.w(TAG,
					"getMessage do nothing, because apiHost was null.");
			return;
		}

		// 获取保存的最大messageid
		long maxSerialNum = RKCloudImpl.config.getLong("key_max_message_id", 0);
		// 获取离线消息个数
		int messageCount = GetMessage.getInstance(mContext)
				.getCountOfGetMessage();

		Request req = new Request(BaseHttpRequestType.BASE_GET_MESSAGE, getApiHost(),
				"/3.0/getMessage.do");
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("sl", String.valueOf(maxSerialNum));
		req.params.put("l", String.valueOf(messageCount));
		// Tagged with a requester id and MESSAGE type and sent through getMessageExecute instead
		// of execute.
		req.requesterId = "RKCLOUD_GET_MESSAGE";
		req.requestType = Request.RequestType.MESSAGE;
		req.mHttpCallback = BaseMessageManager.getInstance();
		mKit.getMessageExecute(req);
	}

	/** 发送消息(音视频推送用) */
	private void pushMessage(String dst, String type, int businessType,
			String message, HttpCallback callBack) {
		// Returns silently without sending when the config is missing.
		if (RKCloudImpl.config == null) {
			return;
		}

		Request req = new Request(BaseHttpRequestType.BASE_PUSH_MESSAGE, getApiHost(),
				"/3.0/pushMessage.do");
		req.params = new HashMap<String, String>();
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("dst", dst);
		req.params.put("msg", message);
		req.params.put("type", type);
		req.params.put("ptype", new StringBuilder(String.valueOf(businessType))
				.toString());
		// With no callback given, the response goes to BaseMessageManager like the other message
		// requests.
		req.mHttpCallback = callBack == null ? BaseMessageManager.getInstance()
				: callBack;
		mKit.execute(req);
	}

	/** 清除所有请求 */
	public void destroyClient() {
		mKit.clearHttpRequest();
	}

	/** 某些业务需要实时回调, 请求留给业务层进行 */
	public void realRequest(Request req, int type) {
		// Creates the params map if the caller left it null, then overwrites any "ss" and "ptype"
		// already present with the current session and the given type; host, path and callback
		// come from the caller.
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("ptype", String.valueOf(type));
		mKit.execute(req);
	}

	/** 某些情况需要直接请求的, 可以调用此方法 */
	public Result directChatRequest(Request req, int type) {
		if (req.params == null) {
			req.params = new HashMap<String, String>();
		}
		req.params.put("ss", RKCloudImpl.getSession());
		req.params.put("ptype", String.valueOf(type));
		// Returns the Result from mKit.directRequest to the caller instead of going through a
		// callback.
		return mKit.directRequest(req);
	}

	public void abortHttpRequest(String requestId) {
		mKit.abortHttpRequest(requestId);
	}
	
	public void setRootHost(String host, int port) {
		// Resets apiHost as well, dropping any host set by setApiHost; the port is used as given.
		rootHost = new HttpHost(host, port, "https");
		apiHost = rootHost;
	}
}
