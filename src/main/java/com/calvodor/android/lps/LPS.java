/*
 * Client handle, one per business type, for a push connection kept by the RKPushService service.
 * init stores the connection parameters and marks the instance working. startLPS asks the bound
 * remote LPSServiceAIDL to connect, or, when nothing is bound yet, starts and binds the service
 * and returns false. The ServiceConnection callbacks then call startLPS again with the stored
 * parameters while working is true, so a connect follows the first binding and a rebind follows
 * every service drop. unInit clears working, disconnects and unbinds. A static map from type to
 * listener sets lets notify methods fan messages, connection states and auth results out.
 */
package com.calvodor.android.lps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>提供接口檢測通訊連接狀態和信息的接收。
 * </p>
 * 
 * <p>注意：<br>
 * 1、init：需要首先調用init方法，進行一些初始化操作。<br>
 * 2、startLPS：初始化成功後調用，用於登陸。<br>
 * 3、getConnectState：獲取通訊連接狀態。<br>
 * 4、unInit：當不使用SDK時，需要進行釋放操作。
 * </p>
 */
public class LPS
{
	public static final String PREFIX_TYPE = "vnd.android.calvodor.lps/";
	
	private static final String TAG = LPS.class.getSimpleName();
	
	/**
	 * Static, so every LPS instance shares one context and each init overwrites it;
	 * startLPSService needs it set by init or setContext first.
	 */
	private static  Context mContext = null;

	/**
	 * Pushed into the remote service only in onServiceConnected, so a change made while bound
	 * reaches it at the next binding.
	 */
	private static boolean IS_DEBUG = false;
	
	/**
	 * 返回应用程序的context
	 * @return 应用程序的context
	 */
	public static Context getContext()
	{
		return mContext;
	}
	
	static final String LPS_MESSAGE_KEY = "lps.message.key";
	static final String LPS_MESSAGE_TYPE = "lps.message.type";
	static final String LPS_MESSAGE_RETAINED = "lps.message.retained";
	
	
	static final String KEY_AUTH_RESULT = "key.auth.result";
	static final String KEY_CONNECTION_STATE_INT = "key.connection.state.int";
	
	static final String ACTION_LPS_MESSAGE_RECEIVE = "lps.message.receive";
	
	static final String ACTION_LPS_CONNECTION_STATE_CHANGE = "lps.connection.state.change";
	static final String ACTION_LPS_AUTH_RESULT = "lps.auth.result.broadcast";
	
	static final String ACTION_LPS_PING = "lps.ping";
	static final String ACTION_LPS_RECONNECT = "lps.reconnect";
	
    // 当前SDK版本号
    private static final String VERSION = "3.0.0";

    
    /**
     * Built once and reused for both startService and bindService.
     */
    private Intent daemonServiceIntent;
    private String ip = null;
	private String port = null;
	private String clientId = null;
	private final String type;
	/**
	 * Non-null only between onServiceConnected and a disconnect or unInit; volatile because
	 * callers on other threads read it outside any lock.
	 */
	private volatile LPSServiceAIDL mLPSService = null;
	
	private String password;
	
	/**
	 * Serves as both the flag that allows automatic reconnects and the lock that guards ip, port,
	 * clientId and password.
	 */
	private AtomicBoolean working = new AtomicBoolean(false);
	
	private void log(int priority, String msg)
	{
		RKCloudLog.log(priority, LPS.TAG, msg);
	}
	
	/**
	 * 获取当前版本号信息
	 * @return 当前版本号信息
	 */
	public static String getVersion()
    {
        return VERSION;
    }
	
	/**
	 * 打开或者关闭调试模式，true表示打开调试模式，false表示关闭调试模式
	 * @param debug 打开或者关闭调试模式，true表示打开调试模式，false表示关闭调试模式
	 */
	public static void setDebug(boolean debug)
	{
		IS_DEBUG = debug;
	}
	
	/**
	 * 获取debug模式状态，true表示处于调试模式，false表示不处于调试模式
	 * @return debug模式状态，true表示处于调试模式，false表示不处于调试模式
	 */
	public static boolean isDebug()
	{
		return IS_DEBUG;
	}
	
	
	/**
	 * 构造函数
	 * @param type 构造函数，type为业务类型
	 */
	public LPS(String type)
	{
		this.type = type;
	}
	
	/**
	 * 设置应用程序的context
	 * @param context 保存其application context
	 */
	public static void setContext(Context context)
	{
		if (context != null)
		{
			mContext = context.getApplicationContext();
		}
	}
	
	/**
	 * 进行初始化操作。
	 * @param context context
	 * @param clientId 客戶端ID
	 * @param ip 消息中心服务IP
	 * @param port 消息中心服务端口
	 * @param password 消息中心服务端访客密码
	 */
	public void init(Context context, String clientId, String ip, String port, String password)
	{
		synchronized (working)
		{
			// Set inside the lock together with the fields, so a service callback sees either the
			// old state or the whole new one.
			working.set(true);
			
			log(Log.DEBUG, "----------------init--begin----------------");
			// The application context is kept, as setContext does, so no activity outlives itself here.
			mContext = context.getApplicationContext();
			this.clientId = clientId;
			this.ip = ip;
			this.port = port;
			this.password = password;
			
			log(Log.DEBUG, "init--context=" + mContext);
			
			log(Log.DEBUG, "----------------init--end----------------");
		}
	}
	
	/**
	 * 釋放資源，當不使用SDK時，需要進行釋放操作。
	 */
	public void unInit()
	{
		synchronized (working)
		{
			// Cleared first, so a service callback that takes the lock after unInit starts no new
			// connection.
			working.set(false);
			
			log(Log.DEBUG, "----------------unInit--begin---------------- type = " + type);
			// The disconnect must go out before the unbind, while mLPSService still holds a live
			// binder.
			stopLPS();
			// The binding is released too. The next startLPS binds again.
			if (mLPSService != null)
			{
				mContext.unbindService(mServiceConnection);
				mLPSService = null;
			}
			log(Log.DEBUG, "----------------unInit--end----------------type = " + type);
		}
	}
	
	
	// service 绑定
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--begin----------------");
			// Nulled first so the startLPS call below finds no binding and goes through
			// startLPSService, which starts and binds the service again.
			if (mLPSService != null)
			{
				mLPSService = null;
			}
			
			synchronized (working)
			{
				if(working.get())
				{
					if(!TextUtils.isEmpty(ip))
					{
						log(Log.INFO, "ServiceConnection:onServiceDisconnected--ip is not null, and call startLPS()");
						// startLPS takes the working lock again; this is allowed because Java
						// monitors are reentrant on the same thread.
						startLPS(clientId, ip, port, password);
					}
					else
					{
						log(Log.WARN,"ServiceConnection:onServiceDisconnected--ip was null, so not call startLPS()");
					}
				}
				else
				{
					log(Log.WARN,"onServiceDisconnected--working was false, so do nothing.");
				}
			}
			
			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--end----------------");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--begin----------------");
			// Converts the raw binder into the AIDL proxy used by startLPS, getConnectState and
			// stopLPS.
			mLPSService = LPSServiceAIDL.Stub.asInterface(service);
			
			try
			{
				mLPSService.setDebug(IS_DEBUG);
			}
			catch (RemoteException e)
			{
				// A failed debug push is only printed; the connect below is still attempted.
				e.printStackTrace();
			}
			
			synchronized (working)
			{
				if(working.get())
				{
					if(!TextUtils.isEmpty(ip))
					{
						log(Log.INFO, "ServiceConnection:onServiceConnected--ip is not null, and call startLPS()");
						// With mLPSService now set, this call sends the real connect that the
						// earlier startLPS call could not.
						startLPS(clientId, ip, port, password);
					}
					else
					{
						log(Log.WARN, "ServiceConnection:onServiceConnected--ip was null, so not call startLPS()");
					}
				}
				else
				{
					log(Log.WARN, "ServiceConnection:onServiceConnected--working was false, so do nothing.");
				}
			}
			
			 log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--end----------------");
		}
	};
	
	
	/**
     * 启动连接，远程服务未连接时先启动服务
     * @return 是否已向远程服务发起连接
     */
	public boolean startLPS(String clientId, String ip, String port, String password)
	{
		log(Log.DEBUG, "----------------startLPS--begin----------------");
		log(Log.DEBUG, String.format("startLPS--clientId=%s, ip=%s, port=%s", clientId, ip, port));
		
		// Written under the same lock as in init, so a service callback never reads them half-updated.
		synchronized (working)
		{
			this.ip = ip;
			this.port = port;
			this.clientId = clientId;
			this.password = password;
		}
		
		if(mLPSService == null)
		{
			log(Log.DEBUG, "startLPS--remote service is not connect, then start service and return false.");
			startLPSService();
			return false;
		}
		
		try
		{
			// Sends the arguments of this call, which were just copied into the fields that the
			// reconnect callbacks reuse.
			mLPSService.connect(type,ip,port,clientId,password);
		}
		catch (RemoteException e)
		{
			log(Log.WARN,"startLPS--connect exception, info=" + e.getMessage());
			e.getStackTrace();
			return false;
		}
		
		log(Log.DEBUG, "----------------startLPS--end----------------");
		
		return true;
	}
	
	/**
     * 判断当前通道连接状态
     * @return 连接状态
     */
	public ConnectState getConnectState()
	{
		// An unbound service is reported as CONNECTING, not as a separate disconnected state.
		if(mLPSService == null)
		{
			return ConnectState.CONNECTING;
		}
		try
		{
			// A RemoteException gives CONNECTING as well, so callers cannot tell a failed query
			// from a connection in progress.
			return ConnectState.valueOf(mLPSService.getConnectState(type));
		}
		catch (RemoteException e)
		{
			log(Log.WARN,"startLPS--connect exception, info=" + e.getMessage());
			e.getStackTrace();
			return ConnectState.CONNECTING;
		}
	}

	
	/**
	 * 断开连接
	 * @return 是否断开成功
	 */
	private boolean stopLPS()
	{
		log(Log.DEBUG, "----------------stopLPS--begin----------------");
		
		try
		{
			// With no binding nothing is sent and the method still reports success.
			if(mLPSService!=null)
			{
				mLPSService.disconnect(type);
			}
		}
		catch (RemoteException e)
		{
			log(Log.WARN,"stopLPS--disconnect exception, info=" + e.getMessage());
			e.getStackTrace();
			return false;
		}
		
		log(Log.DEBUG, "----------------stopLPS--end----------------");
		
		return true;
	}
	
	
	// 启动对外提供服务的service
	private synchronized void startLPSService()
	{
		log(Log.DEBUG, "----------------startLPSService--begin----------------");
		
		if (daemonServiceIntent == null)
		{
			daemonServiceIntent = new Intent(mContext, RKPushService.class);
		}
		
		// startService runs on every attempt, so the service stays started independently of the
		// binding.
		mContext.startService(daemonServiceIntent);
		
		if (mLPSService == null)
		{
			boolean result = mContext.bindService(daemonServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
			log(Log.INFO, "startLPSService--bind service result=" + result);
			
			// After a failed bind, mLPSService stays null, so the next startLPS tries to start and
			// bind again.
			if(!result)
			{
				mLPSService = null;
			}
		}
		else 
		{
			log(Log.INFO, "startLPSService--not bind service because mLPSService was not null, and service was binded.");
		}
		
		log(Log.DEBUG, "----------------startLPSService--end----------------");
	}

	
	/**
	 * Static and shared by all LPS instances, keyed by type. Each value is a HashSet, so
	 * registering the same listener twice keeps one entry. Every access locks the map itself.
	 */
	private static final Map<String, Set<RKPushMessageListener>> listeners = new HashMap<String, Set<RKPushMessageListener>>();
	/**
	 * Returns false only for an empty type or a null listener; re-registering a present listener
	 * still returns true.
	 */
	public static boolean registerNPSMessageListener(String type,
			RKPushMessageListener listener) {
		if (TextUtils.isEmpty(type) || listener == null) {
			RKCloudLog.log(Log.WARN,
					TAG,
					new StringBuilder().append("type = ").append(type)
							.append(" or listener was null, so ")
							.append("registerNPSMessageListener do nothing.")
							.toString());
			return false;
		}
		
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);

			if (set == null) {
				set = new HashSet<RKPushMessageListener>();
				listeners.put(type, set);
			}

			set.add(listener);
		}
		return true;

	}

	/**
	 * Returns true only if the listener was in that type's set. A set emptied this way stays in
	 * the map.
	 */
	public static boolean unRegisterNPSMessageListener(String type,
			RKPushMessageListener listener) {
		if (TextUtils.isEmpty(type) || listener == null) {
			RKCloudLog.log(Log.WARN,
					TAG,
					new StringBuilder().append("type = ").append(type)
					.append(" or listener was null, so ")
					.append("unRegisterNPSMessageListener do nothing.")
					.toString());
			return false;
		}
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);

			if (set == null) {
				return false;
			}

			return set.remove(listener);
		}
	}

	/** 通知消息 **/
	static void notifiyNPSMessage(String type, String message) {
		RKCloudLog.i(TAG, new StringBuilder("notifiNPSMessage type : ")
				.append(type).append(", message : ").append(message).toString());

		// Listeners run while the map lock is held, so registrations from other threads wait until
		// every listener has returned. The loops go over a copy, so a listener may unregister
		// itself.
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);

			if (set == null || set.size() == 0) {
				RKCloudLog.w(TAG, "listener was empty, so notifiNPSMessage do nothing.");
				return;
			} else {
				for (RKPushMessageListener l : new ArrayList<RKPushMessageListener>(set)) {
					l.onReciveMessage(type, message);
				}
			}
		}
	}

	/** 通知连接变化 **/
	static void notifiyNPSConnectStateChange(String type,
			ConnectState connectState) {
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);

			if (set == null || set.size() == 0) 
			{
				RKCloudLog.w(TAG, "listener was empty, so notifiNPSConnectStateChange do nothing.");
				return;
			}
			else 
			{
				for (RKPushMessageListener l : new ArrayList<RKPushMessageListener>(set))
				{
					l.onConnectionChange(type, connectState);
				}
			}
		}
	}

	/** 通知鉴权结果 **/
	static void notifyNPSAuthResult(String type, boolean authResult) {
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);

			if (set == null || set.size() == 0) 
			{
				RKCloudLog.w(TAG, "listener was empty, so notifyNPSAuthResult do nothing.");
				return;
			}
			else 
			{
				for (RKPushMessageListener l : new ArrayList<RKPushMessageListener>(set))
				{
					l.onReciveAuthResult(type, authResult);
				}
			}
		}
	}
}
