/*
 * Drives the SDK's login lifecycle from static state: init validates input, then either logs in
 * online with getMyProfile or restores the stored session through doOfflineInit and refreshes it
 * with updateMyProfile. Results come back through mCallBack, which fills the session fields, saves
 * them to BaseConfig, marks initStatus and starts the LPS connection. The LPS listener then turns
 * pushes into message fetches, and unInit or an account error clears everything back to Idle. All
 * of this state is shared, so status and login fields are only trustworthy while isSDKInitSuccess
 * returns true.
 */
package com.calvodor.sdkbase.impl;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.calvodor.android.lps.ConnectState;
import com.calvodor.android.lps.LPS;
import com.calvodor.android.lps.RKPushMessageListener;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.BaseHttpManager;
import com.calvodor.sdkbase.http.RKCloudHttpKit;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;
import com.calvodor.sdkbase.thirdpush.ThirdPartPushManager;
import com.calvodor.sdkbase.util.BaseConfig;
import com.calvodor.sdkbase.util.SystemInfo;
import com.calvodor.sdkbase.util.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; every caller shares one login, one HTTP kit instance and one LPS
 * connection per process.
 */
public class RKCloudImpl {
	private static final String TAG = RKCloudImpl.class.getSimpleName();
	
	/**
	 * Sent as the SDK version in every getMyProfile and updateMyProfile request and written to the
	 * log at init.
	 */
	private static final String SDK_VERSION = "3.2.5.41";

	private static final int MSG_WHAT_RKCLOUD_INIT = 1;
	
	/**
	 * Channel type shared by the LPS instance and the push listener registration, so pushes for
	 * this type reach registerMessageListener's listener.
	 */
	private static final String TYPE = "vnd.android.calvodor.lps/rongkebasecloud";
	
	/** 远程日志广播的action */
	static final String BROADRECEIVER_ACTION_LOG = "action_remote_log";
	
	/** 注册远程日志监听，int类型，日志等级 */
	static final String BROADRECEIVER_ACTION_LOG_KEY_LEVEL = "remote_log_key_level";
	
	/** 注册远程日志监听，string类型，日志tag */
	static final String BROADRECEIVER_ACTION_LOG_KEY_TAG = "remote_log_key_tag";
	
	/** 注册远程日志监听，string类型，日志内容 */
	static final String BROADRECEIVER_ACTION_LOG_KEY_CONTENT = "remote_log_key_content";

	private static final LPS lps = new LPS(TYPE);
	
	/**
	 * Application context taken from init; null until the first init with a non-null context, and
	 * never cleared by unInit.
	 */
	public static Context context;

	public static RKCloudHttpKit rkCloudHttpKit;

	public static BaseConfig config;
	
	/**
	 * Stored even before init; forwarded to the HTTP kit by setRootHost only when the kit already
	 * exists.
	 */
	public static String rootHost = null;
	public static int rootPort = 0;

	/**
	 * Volatile because the LPS listener and HTTP callbacks read it from other threads; Progress is
	 * set just before the profile request so a second init returns without sending another one.
	 */
	private static volatile InitStatus initStatus = InitStatus.Idle;

	/** SDK初始化状态 */
	private enum InitStatus {
		Idle, Progress, Fail, Sucess
	}

	public interface RKCloudSendUserMsgCallBack {
		void onSuccess(Object result);

		void onFailed(int errorCode);

		void onThreadProgress(Progress progress);
	}

	/**
	 * isRegistedLog tracks the log receiver so registerLogReciver never registers or unregisters
	 * it twice.
	 */
	private static boolean debugEnabled = false;
	private static boolean isRegistedLog = false;
	
	// 保存登录信息
	private static String userName;
	private static String pwd;
	private static String uid;
	private static String session;
	private static String enterprisekey;
	

	/**
	 * Server limits: 0 means not yet known, and the matching getter then falls back to the saved
	 * config value and finally to a fixed default.
	 */
	private static int createGroupMaxNum = 0;		// 创建讨论组的成员上限
	private static int groupUsersMaxNum = 0; 		// 讨论组的群成员人数上限
	private static long mediaMmsMaxSize = 0;		// 上传多媒体文件（包括图片、音频、视频、文件等形式）大小限制
	private static int audioMmsDurationMaxNum = 0;	// 发送音频消息持续的最大时间
	private static int videoMmsDurationMaxNum = 0;	// 发送视频消息持续的最大时间
	/**
	 * Starts at 120 and is used as the default by doOfflineInit when no timeout was saved.
	 */
	private static long revokeMessageTimeout = 120;	// 消息撤回超时时间
	private static boolean isSupportHistoryMessage = false;
	/**
	 * Set once the fatal callback has fired so it fires at most once until the next successful
	 * login resets it.
	 */
	private static boolean mIsDoFatalCallBack = false;
	/**
	 * Keyed by module type; a null callback in setMessageCallBack removes the entry instead of
	 * storing null.
	 */
	private static HashMap<Integer, RKCloud.MessageCallBack> messageCallBacks = new HashMap<Integer, RKCloud.MessageCallBack>();
	/**
	 * Only the latest init caller's callback is kept, so sendMessage reports the result to whoever
	 * called init last.
	 */
	private static InitCallBack mInitCallBack;
	private static RKCloudFatalExceptionCallBack mAccountFatalCallBack;
	
	// 避免多次注册
	private final static AtomicBoolean registerMessageListener = new AtomicBoolean(false);
	
	/** 将要上传给服务器的终端类型 */
	private static TreeSet<Integer> rkCloudModelTypes = new TreeSet<Integer>();
	
	/**
	 * Passing true registers internalBroadReceiver for the remote log action and false unregisters
	 * it; the flag check makes repeated calls harmless. Requires context to be set, which init
	 * does before any HTTP result arrives.
	 */
	private static synchronized void registerLogReciver(boolean isRetisted) {
		if (isRetisted) {
			if (!isRegistedLog) {
				isRegistedLog = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(BROADRECEIVER_ACTION_LOG);
				// From API 33 the exported flag must be given; RECEIVER_NOT_EXPORTED means only
				// broadcasts from this app reach the receiver.
				if (Build.VERSION.SDK_INT >= 33) {
					context.registerReceiver(internalBroadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(internalBroadReceiver, filter);
				}
			} else {
				return;
			}
		} else {
			if (isRegistedLog) {
				isRegistedLog = false;
				context.unregisterReceiver(internalBroadReceiver);
			} else {
				return;
			}
		}
	}
	
	static {
		// The TreeSet keeps these types sorted and free of duplicates, so getRKCloudTypeString
		// always builds the same ordered list.
		rkCloudModelTypes.add(0);
		rkCloudModelTypes.add(1);
		rkCloudModelTypes.add(2);
		rkCloudModelTypes.add(3);
	}

	/**
	 *  register sdk rootHost&rootPort
	 * @param host
	 * @param port
	 */
	public static void setRootHost(String host, int port) {
		// An empty host or a port of 0 or below is ignored, leaving the previous values in place.
		if (TextUtils.isEmpty(host) || port <= 0) { // invalid host or port
			return ;
		}
		rootHost = host;
		rootPort = port;
		if (null != rkCloudHttpKit) {
			rkCloudHttpKit.setRootHost(rootHost, rootPort);
		}
	}

	/**
	 *  set sdk debug mode
	 * @param enable
	 */
	public static void setDebugMode(boolean enable) {
		// Pushes the flag to both the LPS layer and the logger so their debug output changes
		// together.
		debugEnabled = enable;
		LPS.setDebug(enable);
		com.calvodor.foundation.common.util.RKCloudLog.setDebug(enable);
	}
	
	/**
	 *  get sdk debug mode
	 * @return
	 */
	public static boolean getDebugMode() {
		return debugEnabled;
	}
	
	/**
	 *  register sdk log callBack
	 * @param callback
	 */
	public static void setRKCloudLogCallBack(RKCloudLogCallBack callback) {
		RKCloudLog.setRKCloudLogCallBack(callback);
	}
	
	/**
	 * registerMessageListener
	 */
	private static void registerMessageListener() {
		// The AtomicBoolean is used both as the lock and as the flag; it is never reset, so the
		// listener stays registered across unInit and later logins, which is why every callback
		// checks isSDKInitSuccess.
		synchronized (registerMessageListener) {
			if (registerMessageListener.get()) { // 避免多次注册
				return;
			}
			registerMessageListener.set(true);
			
			LPS.registerNPSMessageListener(TYPE, new RKPushMessageListener() {
				
				@Override
				public void onReciveMessage(String type, String message) {
					RKCloudLog.d(TAG, "onReciveMessage---begin---received type = " + type + ", message = " + message);
					if (!isSDKInitSuccess()) {
						RKCloudLog.w(TAG, "onReciveMessage type = " + type + ", but sdk not init sucess so do nothing.");
						return ;
					}
					
					// The "NMN" push carries no message body; it only tells the client to pull new
					// messages over HTTP.
					if (message.equals("NMN")) {
						if (RKCloudImpl.isSDKInitSuccess())	{
							RKCloudLog.d(TAG, "onReciveMessage--received NMN, and call getMmessage()");
							rkCloudHttpKit.getMessage();
						} else { // 用户退出了RKCloud服务了
							RKCloudLog.w(TAG, "onReciveMessage--received NMN, but RKCloud is uninit, so ingore.");
						}
						return;
					}
					
					// Any other payload is taken to be a message itself and is handed to
					// BaseMessageManager to parse.
					BaseMessageManager.getInstance().onReceivedMessage(message);
					RKCloudLog.d(TAG, "onReciveMessage---end---received  type = " + type + ", message = " + message);
				}
				
				@Override
				public void onReciveAuthResult(String type, boolean result) {
					RKCloudLog.i(TAG, "onReciveAuthResult result : " + result);
					// A failed LPS authentication is handled like server code 1011, so the fatal
					// callback receives 1.
					if (!result) {
						RKCloudImpl.httpResponseOnAccountAbnormal(1011);
					}
				}

				@Override
				public void onConnectionChange(String type, ConnectState state) {
					RKCloudLog.i(TAG, "onConnectionChange state : " + state);
					// After every reconnect, pending messages are pulled, because pushes sent
					// while disconnected may have been missed.
					if (ConnectState.CONNECTED == state) {
						if (!RKCloudImpl.isSDKInitSuccess()) {
							RKCloudLog.w(TAG,"onConnectionChange notify, but not init; so  just return.");
							return;
						}
						rkCloudHttpKit.getMessage();
					}
				}
			});
		}
	}

	/**
	 *  用户登陆；建立服务连接
	 * @param appContext app上下文
	 * @param userName 用户名
	 * @param pwd 用户登陆密码
	 * @param initCallBack 登陆消息回调。因为登陆需要1段时间，由此回调通知登陆的结果
	 */
	public static synchronized void init(Context appContext, String userName, String pwd, InitCallBack initCallBack) {
		// Context, logger and LPS are set up before parameter checks so even a failed init leaves
		// logging usable.
		if (appContext != null) {
			context = appContext.getApplicationContext();
			
			// 设置日志context
			com.calvodor.foundation.common.util.RKCloudLog.setContext(appContext.getApplicationContext());
			LPS.setContext(appContext.getApplicationContext());
		} 
		RKCloudLog.d(TAG, "-----------------init sdk--begin------------------------" + "sdk_ver : " + SDK_VERSION);
		
		ThirdPartPushManager.getPush().clearNotification(context);
		registerMessageListener();
		
		// Missing arguments are reported as error 3; with a null callback the call just logs and
		// returns.
		if (appContext == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(pwd) || initCallBack == null) {
			if (initCallBack != null) {
				initCallBack.onFail(3);
			}
			RKCloudLog.w(TAG, "init sdk--some params are empty.");
			return;
		}
		
		// Only the parameter is changed here: the lowercased, trimmed name is what the account
		// comparison and the profile requests receive.
		userName = userName.toLowerCase(Locale.US).trim();
		
		// Outside the app's main process init returns silently and the callback is never called.
		if (!shouldInit(context)) {
            RKCloudLog.w(TAG, "init sdk--Application on start by Other service, ingore. ");
            return;
        }
		
		// 获取应用key
		String key = SystemInfo.getSystemMetaData(appContext);
		// Without the key from the app's metadata no request can be made, so the caller gets 1001.
		if (TextUtils.isEmpty(key)) {
			initCallBack.onFail(1001);
			RKCloudLog.w(TAG, "init sdk--Unable to get the sdk key.");
			return;
		}
		
		// While a login is in flight this call is dropped without any callback; the earlier call's
		// result is still delivered through sendMessage.
		if (initStatus == InitStatus.Progress) {
			RKCloudLog.w(TAG, "init sdk--RKCloud is Progressing, so return.");
			return;
		} else if (initStatus == InitStatus.Sucess) { // RKCloud已成功初始化
			RKCloudLog.w(TAG, "init sdk--RKCloud has been initialized.");
			
			String beforeAccount = "";
			if (config != null) {
				beforeAccount = config.getString("key_user_name", "");
			}
			
			// Same account already logged in: success is reported at once; a different account
			// first tears down the current login and then continues as a fresh init.
			if (beforeAccount.equalsIgnoreCase(userName)) {
				initCallBack.onSuccess();
				RKCloudLog.w(TAG, "init sdk--RKCloud has been success, so return.");
				return;
			} else {
				RKCloudLog.d(TAG, "init sdk--username changed, so exeute unInit function, and name before: " + beforeAccount + ", after: " + userName);
				unInit();
			}
		}
		
		RKCloudLog.d(TAG, "-----------------init sdk--begin[2]------------------------");
		RKCloudLog.d(TAG, "init sdk--context=" + context);
		
		// Config and HTTP kit singletons are taken only past this point, so before the first valid
		// init both statics stay null and their getters fall back to defaults.
		mInitCallBack = initCallBack;
		config = BaseConfig.getInstance();
		rkCloudHttpKit = RKCloudHttpKit.getInstance();
		
		// 初始化即时消息
		BaseMessageManager.getInstance();
		
		// A saved session decides the path below; here only the name is restored early so
		// getUserName returns it while the refresh runs.
		String ss = config.getString("key_user_session", "");
		if (!TextUtils.isEmpty(ss)) {
			RKCloudImpl.userName = config.getString("key_user_name", "");
		}
		
		enterprisekey = key;
		String packageName = SystemInfo.getPackage(appContext);
		String OsName = SystemInfo.getOsName();
		String OsVersion = SystemInfo.getOsVersion();
		String Manufacturer = SystemInfo.getManufacturer();
		String DeviceModel = SystemInfo.getDeviceModel();
		String RKCloudType = getRKCloudTypeString();
		RKCloudLog.d(TAG, String.format("init sdk--userName=%s pwd=%s package=%s OsName=%s OsVersion=%s Manufacturer=%s DeviceModel=%s RKCloudType=%s",
				userName, "******", packageName, OsName, OsVersion, Manufacturer, DeviceModel, RKCloudType));
		
		// Progress must be set and mCallBack installed before the request is sent, or a fast reply
		// would find the wrong status or no handler.
		initStatus = InitStatus.Progress;
		BaseHttpManager.getInstance().setCallBack(mCallBack);
		 
		String mid = "";
		// No saved session means an online login whose reply is handled as BASE_GET_PROFILE; with
		// a saved session the stored login is used at once and updateMyProfile refreshes it in the
		// background.
		if (TextUtils.isEmpty(ss)) {
			rkCloudHttpKit.getMyProfile(key, userName, pwd, packageName, OsName, OsVersion, SDK_VERSION, Manufacturer, DeviceModel, RKCloudType);
		} else {
			// 执行离线登录
			doOfflineInit();
			
			ThirdPartPushManager.getPush().requestToken();
			
			// The newest push token is sent with the refresh; the update reply then records it as
			// the registered one.
			mid = config.getString("key_new_xiaomi_registerid", "");
			rkCloudHttpKit.updateMyProfile(ss, key, userName, pwd, packageName, OsName, OsVersion, SDK_VERSION, Manufacturer, DeviceModel, RKCloudType, mid);
		}
		
		RKCloudLog.d(TAG, "-----------------init sdk--end------------------------");
	}

	public static void unInit() {
		// 停止第三方推送
		String tocken = "";
		// Token and session are read before config.clear() below, because clearing would erase
		// what the logout request needs.
		if (config != null) {
			tocken = config.getString("key_last_xiaomi_registerid", "");
		}
		// Third-party push is stopped even when the SDK is already Idle.
		ThirdPartPushManager.getPush().stopPush(tocken);
		
		String ss = config != null ? config.getString("key_user_session", "") : "";
		HttpHost host = rkCloudHttpKit != null ? rkCloudHttpKit.getApiHost() : null;
		// Unbinding on the server needs a stored session, a known token and an API host; if any is
		// missing, only the local push is stopped.
		if (!TextUtils.isEmpty(ss) && !TextUtils.isEmpty(tocken) && null != host) {
			RKCloudLog.i(TAG, "logout third push.");
			LogoutManager.getInstance().logout(context, host.getHostName(), host.getPort(), tocken, ss); // 解绑第三方
		} 
				
		// The push shutdown above always runs, but the rest of the teardown is skipped when
		// nothing was initialized.
		if (initStatus == InitStatus.Idle) {
			RKCloudLog.w(TAG, "-----------------sdk unInit----but status was idle-------------------");
			return;
		}
		initStatus = InitStatus.Idle;
		RKCloudLog.w(TAG, "-----------------sdk unInit-----------------------");

		// Clearing the config removes the stored session, so the next init performs a full online
		// login.
		if (config != null) {
			config.clear();
		}

		if (rkCloudHttpKit != null) {
			rkCloudHttpKit.destroyClient();
		}

		// 关闭与网络的连接
		lps.unInit();

		// 去除远程日志收听
		if ((context != null) && (internalBroadReceiver != null)) {
			// The remote log receiver is removed here and registered again by mCallBack on the
			// next HTTP result.
			registerLogReciver(false);
		}
		
		// Fields are emptied rather than nulled, so getters return "" after logout but null before
		// any login.
		session = "";
		userName = "";
		pwd = "";
		uid = "";
	}
	
	/**
	 * Replays log entries broadcast by other components of the app into this process's RKCloudLog,
	 * using level 3 when no level extra is present.
	 */
	private final static BroadcastReceiver internalBroadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BROADRECEIVER_ACTION_LOG.equals(action)) {
				int logLevel = intent.getIntExtra(BROADRECEIVER_ACTION_LOG_KEY_LEVEL, 3);
				String tag = intent.getStringExtra(BROADRECEIVER_ACTION_LOG_KEY_TAG);
				String content = intent.getStringExtra(BROADRECEIVER_ACTION_LOG_KEY_CONTENT);
				RKCloudLog.log(logLevel, tag, content);
			}
		}
	};
	
	/**
	 * Handles replies for both login paths: BASE_GET_PROFILE for the online login and
	 * BASE_UPDATE_PROFILE for the refresh after an offline init.
	 */
	private static BaseHttpManager.CallBack mCallBack = new BaseHttpManager.CallBack() {

		@Override
		public void doCallBack(Result result) {
		    RKCloudLog.d(TAG, "-----------------base:result[getProfile]--begin------------------------");
			RKCloudLog.d(TAG, "base:result[getProfile]--opCode=" + result.getResultCode());
			// Registering on every result is harmless because registerLogReciver skips repeated
			// registration.
			registerLogReciver(true);
			
			if (BaseHttpRequestType.BASE_GET_PROFILE == result.getType()) {
				// Result code 1 falls back to the saved session through doOfflineInit, which
				// itself fails with 1 when nothing was saved.
				if (result.getResultCode() != 0) {
					if (result.getResultCode() == 1) {
						doOfflineInit();
					} else {
						userName = "";
						initStatus = InitStatus.Idle;

						// Server codes are mapped to init error codes: 1003 becomes 1001, 1010
						// becomes 1003, 1999 becomes 1004, and any other code becomes 1.
						int initResult = 1;
						switch (result.getResultCode()) {
						case 1003:
							initResult = 1001;
							break;
						case 1010:
							initResult = 1003;
							break;
						case 1999:
							initResult = 1004;
							break;
						default:
							break;
						}
						sendMessage(MSG_WHAT_RKCLOUD_INIT, initResult);
					}
				} else {
					getProfileSuccessDo(result);
					
					// A successful login re-arms the fatal callback so a later account error is
					// reported again.
					mIsDoFatalCallBack = false;
				}
			} else if (BaseHttpRequestType.BASE_UPDATE_PROFILE == result.getType()) {
				// Only 1011 and 1010 end the session, with fatal codes 1 and 2; any other failure
				// leaves the offline login in place.
				if (result.getResultCode() != 0) {
					if (1011 == result.getResultCode()) {
						httpResponseOnAccountAbnormal(result.getResultCode());
					} else if (1010 == result.getResultCode()) {
						httpResponseOnAccountAbnormal(result.getResultCode());
					}
				} else {
					// Mirrors getProfileSuccessDo but sends no init result, since doOfflineInit
					// already reported success to the caller.
					try {
						JSONObject jsonObject = new JSONObject(result.getJsonResult());
						rkCloudHttpKit.setApiHost(jsonObject.getString("api"));
						session = jsonObject.getString("ss");
						uid = jsonObject.getString("uid");

						createGroupMaxNum = jsonObject.optInt("groupmax", 0);
						groupUsersMaxNum = jsonObject.optInt("attendeemax", 0);
						mediaMmsMaxSize = jsonObject.optInt("mmsmax", 0);
						revokeMessageTimeout = jsonObject.optLong("revinter", 0);
						isSupportHistoryMessage = (jsonObject.optInt("suphis") != 0);
						
						// 发送音视频的最大时长用默认值
						audioMmsDurationMaxNum = 60;
						videoMmsDurationMaxNum = 10;
						
						// The request stored the sent credentials and push id in result.obj, which
						// are read back here instead of from the JSON reply.
						@SuppressWarnings("unchecked")
						HashMap<String, String> obj = (HashMap<String, String>) result.obj;
						userName = obj.get("userName");
						pwd = obj.get("pwd");
						String mid = obj.get("mid");
						
						// 记录服务器已登记的第三方push id，并清除对应的注销缓存
						if (!TextUtils.isEmpty(mid)) {
							// The id the server now holds is saved as the registered one, and its
							// pending unbind entry is dropped so LogoutManager does not later log
							// it out.
							config.put("key_last_xiaomi_registerid", mid);
							LogoutManager.getInstance().clearCache(context, mid);
						}
						
						String lpsInfo = jsonObject.getString("lps");
						
						// 保存配置
						config.put("key_is_support_history", jsonObject.optInt("suphis", 0));
						config.put("key_user_session", session);
						config.put("key_api_host", jsonObject.getString("api"));
						config.put("key_user_name", userName);
						config.put("key_user_pwd", pwd);
						config.put("key_user_uid", uid);
						config.put("key_user_lps", lpsInfo);

						config.put("key_user_group_max", createGroupMaxNum);
						config.put("key_user_attend_max", groupUsersMaxNum);
						config.put("key_mediafile_size_max", mediaMmsMaxSize);
						config.put("key_duration_audiomms_max", audioMmsDurationMaxNum);
						config.put("key_duration_videomms_max", videoMmsDurationMaxNum);
						config.put("key_revoke_message_timeout", revokeMessageTimeout);
						
						// apply account login info success
						initStatus = InitStatus.Sucess;
						// The lps value must contain a colon; its first two colon-separated parts
						// are passed to LPS together with uid and session.
						String[] lpsInfoA = lpsInfo.split(":");
						lps.init(context, uid, lpsInfoA[0], lpsInfoA[1], session);
						lps.startLPS(uid, lpsInfoA[0], lpsInfoA[1], session);
						RKCloudLog.d(TAG, "init Result success. isSupportHistoryMessage = " + isSupportHistoryMessage);
						
						rkCloudHttpKit.getMessage();
						
						mIsDoFatalCallBack = false;
						
						// A token that arrived after this request was sent differs from mid, so
						// another update is sent to register the newer one.
						String newRegId = config.getString("key_new_xiaomi_registerid", "");
						if (!TextUtils.isEmpty(newRegId) && !newRegId.equals(mid)) {
							String packageName = SystemInfo.getPackage(context);
							String OsName = SystemInfo.getOsName();
							String OsVersion = SystemInfo.getOsVersion();
							String Manufacturer = SystemInfo.getManufacturer();
							String DeviceModel = SystemInfo.getDeviceModel();
							String RKCloudType = getRKCloudTypeString();
							rkCloudHttpKit.updateMyProfile(session, enterprisekey, userName, pwd,
									packageName, OsName, OsVersion, SDK_VERSION,
									Manufacturer, DeviceModel, RKCloudType, newRegId);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			RKCloudLog.d(TAG, "-----------------base:result[getProfile]--end------------------------");
		}
	};
	
	/**
	 * Parses the online login reply; a missing api, ss, uid or lps field throws and lands in the
	 * catch, while missing limits just become 0 and the getters fall back.
	 */
	private static void getProfileSuccessDo(Result result) {
		try {
			JSONObject jsonObject = new JSONObject(result.getJsonResult());
			rkCloudHttpKit.setApiHost(jsonObject.getString("api"));
			session = jsonObject.getString("ss");
			uid = jsonObject.getString("uid");

			createGroupMaxNum = jsonObject.optInt("groupmax", 0);
			groupUsersMaxNum = jsonObject.optInt("attendeemax", 0);
			mediaMmsMaxSize = jsonObject.optInt("mmsmax", 0);
			revokeMessageTimeout = jsonObject.optLong("revinter", 0);
			isSupportHistoryMessage = (jsonObject.optInt("suphis") != 0);
			
			// 发送音视频的最大时长用默认值
			audioMmsDurationMaxNum = 60;
			videoMmsDurationMaxNum = 10;
			
			@SuppressWarnings("unchecked")
			HashMap<String, String> obj = (HashMap<String, String>) result.obj;
			userName = obj.get("userName");
			pwd = obj.get("pwd");
			
			// Fields are written to config before the status changes so a later offline init can
			// restore the same values.
			String lpsInfo = jsonObject.getString("lps");
			
			// 保存配置
			config.put("key_is_support_history", jsonObject.optInt("suphis", 0));
			config.put("key_user_session", session);
			config.put("key_api_host", jsonObject.getString("api"));
			config.put("key_user_name", userName);
			config.put("key_user_pwd", pwd);
			config.put("key_user_uid", uid);
			config.put("key_user_lps", lpsInfo);

			config.put("key_user_group_max", createGroupMaxNum);
			config.put("key_user_attend_max", groupUsersMaxNum);
			config.put("key_mediafile_size_max", mediaMmsMaxSize);
			config.put("key_duration_audiomms_max", audioMmsDurationMaxNum);
			config.put("key_duration_videomms_max", videoMmsDurationMaxNum);
			config.put("key_revoke_message_timeout", revokeMessageTimeout);
			
            // apply account login info success
			initStatus = InitStatus.Sucess;
			// Success is reported before LPS starts, and the status is already Sucess so listener
			// events that arrive during startup are not dropped.
			sendMessage(MSG_WHAT_RKCLOUD_INIT, 0);
			
			// Requires a colon in lpsInfo; for example "a:b" passes "a" and "b" as the two LPS
			// arguments.
			String[] lpsInfoA = lpsInfo.split(":");
			lps.init(context, uid, lpsInfoA[0], lpsInfoA[1], session);
			lps.startLPS(uid, lpsInfoA[0], lpsInfoA[1], session);
			RKCloudLog.d(TAG, "init Result success. isSupportHistoryMessage = "
					+ isSupportHistoryMessage);
			
			rkCloudHttpKit.getMessage();
			// A push token is requested only after a login, and it is uploaded through
			// onReceiveToken when it arrives.
			ThirdPartPushManager.getPush().requestToken();
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that lacks a field fails the login as an unknown error does.
			userName = "";
			initStatus = InitStatus.Idle;
			sendMessage(MSG_WHAT_RKCLOUD_INIT, 1);
		}
	}

	/**
	 *  设置设置消息回调
	 * @param listener 回调实例对象
	 */
	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack listener) {
		BaseHttpManager.getInstance().setOnRKCloudReceivedUserDefinedMsgCallBack(listener);
	}

	/**
	 * 根据模块类型设置不同的消息回调
	 * @param modelType 模块类型
	 * @param mMessageCallBack 消息回调，为null时移除该模块的回调
	 */
	public static void setMessageCallBack(int modelType, 
			RKCloud.MessageCallBack mMessageCallBack) {
		// Null removes the module's callback, so the map never holds a null value.
		if (mMessageCallBack == null) {
			messageCallBacks.remove(modelType);
		} else {
			messageCallBacks.put(modelType, mMessageCallBack);
		}
	}

	// 设置账号问题回调
	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
		mAccountFatalCallBack = callBack;
	}

	/**
	 *  sdk account status exception
	 * @param errorCode
	 */
	public static synchronized void httpResponseOnAccountAbnormal(int errorCode) {
		// The session is torn down first, then the fatal callback gets 1 for code 1011 and 2 for
		// any other code.
		unInit();
		if (mAccountFatalCallBack != null) {
			// Repeated errors before the next successful login are only logged, so the app is told
			// once.
			if (!mIsDoFatalCallBack) {
				mAccountFatalCallBack.onRKCloudFatalException(errorCode == 1011 ? 1 : 2);
				mIsDoFatalCallBack = true;
			} else {
				RKCloudLog.w(TAG, "session error is callback");
			}
		}
	}

	/**
	 * Only Sucess counts; Progress, Fail and Idle all return false.
	 */
	public static boolean isSDKInitSuccess() {
		if (initStatus == InitStatus.Sucess) {
			return true;
		}
		
		return false;
	}
	
	/**
	 *  get apiHost
	 * @return
	 */
	public static HttpHost getAPIHost() {
		// Null before the first init, since the HTTP kit is created there.
		return rkCloudHttpKit != null ? rkCloudHttpKit.getApiHost() : null;
	}
	
	/**
	 *  get session
	 * @return
	 */
	public static String getSession() {
		return session;
	}
	
	/**
	 *  get userName
	 * @return
	 */
	public static String getUserName() {
		return userName;
	}
	
	/**
	 *  get password
	 * @return
	 */
	public static String getPwd() {
		return pwd;
	}
	
	/**
	 *  get uid
	 * @return
	 */
	public static String getUid() {
		return uid;
	}
	
	/**
	 * 获取用户创建讨论组的上限
	 */
	public static int getMaxNumOfCreateGroups() {
		// A positive in-memory value wins, then a positive saved value, else 50; for example with
		// both at 0 the result is 50.
		if (createGroupMaxNum > 0) {
			return createGroupMaxNum;
		}
		else {
			int num = (config != null ? config.getInt("key_user_group_max", 0) : 0);
			return (num > 0 ? num : 50);
		}
	}
	
	/**
	 * 获取用户创建讨论组的群成员数上限
	 */
	public static int getMaxNumOfGroupUsers() {
		// Same order as the group limit, with 100 as the last fallback.
		if (groupUsersMaxNum > 0) {
			return groupUsersMaxNum;
		}
		else {
			int num = config != null ? config.getInt("key_user_attend_max", 0) : 0;
			return (num > 0 ? num : 100);
		}
	}
	
	/**
	 *  获取多媒体文件的最大值
	 * @return
	 */
	public static long getMediaMmsMaxSize() {
		if (mediaMmsMaxSize > 0) {
			return mediaMmsMaxSize;
		} else {
			long num = config != null ? config.getLong("key_mediafile_size_max", 0) : 0;
			// The last fallback is 2 * 1024 * 1024 = 2097152.
			return (num > 0 ? num : 2 * 1024 * 1024);
		}
	}
	
	/**
	 *  获取由自己发送的音频消息持续的最大时间
	 * @return
	 */
	public static int getAudioMmsMaxDuration() {
		// After a login this is always 60, since both login paths set it; the saved value and
		// default only apply before that.
		if (audioMmsDurationMaxNum > 0) {
			return audioMmsDurationMaxNum;
		}
		else {
			int num = config != null ? config.getInt("key_duration_audiomms_max", 0) : 0;
			return (num > 0 ? num : 60);
		}
	}

	/**
	 *  获取由自己发送的视频消息持续的最大时间
	 * @return
	 */
	public static int getVideoMmsMaxDuration() {
		// Login sets this to 10, which is also the final default.
		if (videoMmsDurationMaxNum > 0) {
			return videoMmsDurationMaxNum;
		}
		else {
			int num = config != null ? config.getInt("key_duration_videomms_max", 0) : 0;
			return (num > 0 ? num : 10);
		}
	}
	
	/**
	 *  消息撤回超时时间
	 * @return
	 */
	public static long getRevokeMessageTimeout() {
		if (revokeMessageTimeout > 0) {
			return revokeMessageTimeout;
		}
		else {
			long num = (config != null ? config.getLong("key_revoke_message_timeout", 0) : 0);
			// Because the field starts at 120 it is positive until a reply sets it to 0; then the
			// saved value is used, else 2 * 60 = 120.
			return (num > 0 ? num : 2 * 60);
		}
	}

	public static boolean isSupportHistoryMessage() {
		RKCloudLog.v(TAG, "isSupportHistoryMessage : " + isSupportHistoryMessage);
		return isSupportHistoryMessage;
	}

	/**
	 * Returns the live map instead of a copy, so changes made through setMessageCallBack are seen
	 * by the caller.
	 */
	static HashMap<Integer, RKCloud.MessageCallBack>
			getMessageCallBacks() {
		return messageCallBacks;
	}
	
	/**
	 *  get RKCloud model type 去重，排序
	 * @return
	 */
	private static String getRKCloudTypeString() {
		// need sort type number, for example 1,2,3,4 ....
		String type = "";
		
		rkCloudModelTypes.comparator();
		// The TreeSet's toArray is already in ascending order, so the types are joined with commas
		// in that order, for example 0,1,2,3.
		type = Tools.join(rkCloudModelTypes.toArray(), ",");
		
		return type;
	}

	/**
	 * Only init results are handled: 0 calls onSuccess and any other code calls onFail with that
	 * code; with no callback set it does nothing.
	 */
	private static void sendMessage(int w, int opCode) {
		switch (w) {
		case MSG_WHAT_RKCLOUD_INIT:
			if (mInitCallBack != null) {
				if (opCode == 0) {
					mInitCallBack.onSuccess();
				} else {
					mInitCallBack.onFail(opCode);
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 读取数据成功后，进行离线登录流程
	 */
	private static void doOfflineInit() {
		RKCloudLog.d(TAG, "doOfflineInit--begin");
		// 执行离线登录
		String ss = config.getString("key_user_session", "");
		// No saved session means nothing to restore, so the status returns to Idle and the caller
		// gets error 1.
		if (TextUtils.isEmpty(ss)) {
			initStatus = InitStatus.Idle;
			sendMessage(MSG_WHAT_RKCLOUD_INIT,
					1);
		} else {
			// 读取配置文件中的apihost
			rkCloudHttpKit.setApiHost(config.getString("key_api_host", ""));
			userName = config.getString("key_user_name", "");
			pwd = config.getString("key_user_pwd", "");
			uid = config.getString("key_user_uid", "");
			isSupportHistoryMessage = (config.getInt("key_is_support_history", 0) == 1);
			session = ss;
			String lpsInfo = config.getString("key_user_lps", "");

			// 读取上次保存的配置
			createGroupMaxNum = config.getInt("key_user_group_max", 50);
			groupUsersMaxNum = config.getInt("key_user_attend_max", 500);
			mediaMmsMaxSize = config.getLong("key_mediafile_size_max", 2 * 1024 * 1024);
			// The current field value, 120 unless changed, is the default when no timeout was
			// saved.
			revokeMessageTimeout = config.getLong("key_revoke_message_timeout", revokeMessageTimeout);
			RKCloudLog.d(TAG, "doOfflineInit--offline init Result success. "
					+ "isSupportHistoryMessage = " + isSupportHistoryMessage);

			// 读取IP后，进行lps登录
			initStatus = InitStatus.Sucess;
			// Success is reported from saved data alone; the server check follows later through
			// updateMyProfile.
			sendMessage(MSG_WHAT_RKCLOUD_INIT, 0);
			
			// The saved lps string needs a colon, just as in the online path.
			String[] lpsInfoA = lpsInfo.split(":");
			lps.init(context, uid, lpsInfoA[0], lpsInfoA[1], session);
			lps.startLPS(uid, lpsInfoA[0], lpsInfoA[1], session);
		}
		
		RKCloudLog.d(TAG, "doOfflineInit--end");
	}
	
	/**
	 * 判断当前是否运行在应用主进程上
	 */
	private static boolean shouldInit(Context context) {
		// True only when this pid's process is named exactly as the package, which is the app's
		// default main process.
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
	}
	
	/**
	 * 收到第三方push的token
	 */
    public static void onReceiveToken(String tocken) {
    	RKCloudLog.i(TAG, "recive token : " + tocken);
    	// Empty tokens are ignored, and before init there is no config to store the token in.
    	if (!TextUtils.isEmpty(tocken)) {
    		if (config == null) {
    			RKCloudLog.w(TAG, "recive token : " + tocken + ", but config was null.");
    			return ;
    		}
    		
			String mid = config.getString("key_last_xiaomi_registerid", "");
			// Only a token different from the one the server already has is saved as the new one.
			if (!tocken.equals(mid)) {
				// 更新最新的PUSH注册的id
				config.put("key_new_xiaomi_registerid", tocken);
				
				// When not logged in, the saved token is sent later by init's updateMyProfile or
				// by the check after the update reply.
				if (initStatus == InitStatus.Sucess) { // 第三方token更新，通知服务器
					// 上传用户信息
					String packageName = SystemInfo.getPackage(context);
					String OsName = SystemInfo.getOsName();
					String OsVersion = SystemInfo.getOsVersion();
					String Manufacturer = SystemInfo.getManufacturer();
					String DeviceModel = SystemInfo.getDeviceModel();
					String RKCloudType = getRKCloudTypeString();
					
					// The update reply in mCallBack records this token as registered once the
					// server accepts it.
					rkCloudHttpKit.updateMyProfile(session, enterprisekey, userName, pwd,
							packageName, OsName, OsVersion, SDK_VERSION,
							Manufacturer, DeviceModel, RKCloudType, tocken);
					
					ThirdPartPushManager.getPush().startPush();
				}
			}
    	}
    }

	/**
	 * 配置小米ID和KEY
	 */
	public static void setMiPushAppIdAndAppKey(String appId, String appKey) {
		// Only forwarded; the push manager holds the values.
		ThirdPartPushManager.setMiPushAppIdAndAppKey(appId, appKey);
	}

	public static void setHuaweiPushAppId(String appId) {
		ThirdPartPushManager.setHuaweiAppId(appId);
	}

	/**
	 * 设置notificaton的标题
	 * @param notificationDisplayName 通知栏显示标题
	 */
	public static void setNotificationDisplayName(String notificationDisplayName) {
		// Before init there is no config, so the name is dropped; an empty name removes the saved
		// entry.
		if (config != null) {
			if (TextUtils.isEmpty(notificationDisplayName)) {
				config.remove("key_notification_name");
			} else {
				config.put("key_notification_name", notificationDisplayName);
			}
		}
	}

	public static String notificationDisplayName() {
		// Null before init or when no name was saved.
		return (config != null) ? config.getString("key_notification_name", null) : null;
	}
}
