/*
 * Long-lived service that holds one NPSConnect per type string and exposes connect, disconnect,
 * state query and a debug toggle to clients through the LPSServiceAIDL stub returned from onBind.
 * Every access to the map synchronizes on it, because binder calls, the connectivity and screen-on
 * receiver, onRemove callbacks and onDestroy can reach it from different threads. onCreate
 * registers that receiver, starts the foreground state on API 17 and below, and broadcasts a
 * reconnect intent to RKPushBroadcastReceiver. onDestroy undoes the first two and disconnects
 * every connection.
 */
package com.calvodor.android.lps;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvodor.foundation.common.util.RKCloudLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RKPushService extends Service implements NPSConnect.OnRemoveListener {
	
    private final static String TAG = RKPushService.class.getSimpleName();
    
    /**
     * Keyed by connection type; connect replaces any entry of the same type, so the map holds at
     * most one NPSConnect per type.
     */
    private final Map<String, NPSConnect> map = new HashMap<String, NPSConnect>();
    
	/**
	 * Calls ping on every held connection; the receiver below runs it on both connectivity changes
	 * and screen on.
	 */
	private void ping() {
		synchronized (map) {
			if(map.size() == 0) return;
			
			Iterator<NPSConnect> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				iterator.next().ping();
			}
		}
	}
	
	private BroadcastReceiver netDetec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			writeLog(Log.DEBUG, "----------------BroadcastReceiver:onReceive--begin----------------");

			String action = intent.getAction();

			writeLog(Log.DEBUG, "BroadcastReceiver:onReceive--action=" + action);

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) { // 网络状态改变
				writeLog(Log.DEBUG, "BroadcastReceiver:onReceive--network state changed, so reset reconnectCount value, and call reconnect.");
				ping();
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
				ping(); 
			}

			writeLog(Log.DEBUG, "----------------BroadcastReceiver:onReceive--end----------------");
		}
	};
	
	private void writeLog(int level, String log) {
		RKCloudLog.log(level, TAG, log);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		RKCloudLog.setContext(getApplicationContext());
		LPS.setContext(getApplicationContext());
		
		writeLog(Log.DEBUG, "----------------onCreate--begin-----------connect size -----"+map.size());
		if(map.size() > 0) {
			writeLog(Log.DEBUG, map.values().toString());
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // 网络变化
		filter.addAction(Intent.ACTION_SCREEN_ON); // 开屏
		registerReceiver(netDetec, filter);
		
		// Foreground start uses an empty Notification with id Integer.MAX_VALUE, only on API 17
		// and lower; onDestroy checks the same condition before stopping it.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			startForeground(Integer.MAX_VALUE, new Notification());
		}
		
		// 启动重连机制
		Intent intent = new Intent();
		// The explicit component and own package keep this broadcast inside the app at
		// RKPushBroadcastReceiver; its type is LPS.PREFIX_TYPE followed by this class's simple
		// name.
		intent.setAction(LPS.ACTION_LPS_RECONNECT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType(LPS.PREFIX_TYPE + TAG);
		intent.setPackage(getPackageName());
		ComponentName comp = new ComponentName(this, RKPushBroadcastReceiver.class);
		intent.setComponent(comp);
		sendBroadcast(intent);
		
		writeLog(Log.DEBUG, "----------------onCreate--end----------------");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		writeLog(Log.DEBUG, "----------------onStartCommand----------------");

		// START_STICKY lets the system recreate the service after it is killed, which runs
		// onCreate and its reconnect broadcast again.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		writeLog(Log.WARN, "----------------onDestroy--begin----------------");
		
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			stopForeground(true);
		}
		
		// Pairs with the registerReceiver in onCreate; the connections below are disconnected but
		// stay in the map.
		unregisterReceiver(netDetec);
		
		synchronized (map) {
			Iterator<NPSConnect> iterator = map.values().iterator();
			while (iterator.hasNext()) {
				iterator.next().disconnect();
			}
		}
		
		writeLog(Log.WARN, "----------------onDestroy--end----------------");
	}
	
	private LPSServiceAIDL.Stub mBindler = new LPSServiceAIDL.Stub() {
		
		@Override
		public void disconnect(String type) throws RemoteException {
			writeLog(Log.INFO, "start disconnect type = " + type);
			
			synchronized (map) {
				NPSConnect npsConnect = map.remove(type);
				if(npsConnect != null) {
					npsConnect.disconnect();
				}
			}
			
			writeLog(Log.INFO, "end disconnect type = " + type);

		}
		
		@Override
		public void connect(String type, String ip, String port, String id, String password) throws RemoteException {
			writeLog(Log.INFO, "start connect type = " + type +", ip = "+ip+", port = "+port+", id = "+id);
			
			// Remove, disconnect, create, put and connect all run under one lock, so concurrent
			// calls for one type cannot leave two connections or lose one.
			synchronized (map) {
				NPSConnect npsConnect = map.remove(type);
				if(npsConnect != null) {
					npsConnect.disconnect();
				}
				npsConnect = new NPSConnect(RKPushService.this, type);
				// The listener is set before put and connect so a connection that removes itself
				// reaches onRemove and leaves the map.
				npsConnect.setOnRemoveListener(RKPushService.this);
				map.put(type, npsConnect);
				
				npsConnect.connect(ip, port, id, password);
			}
			
			writeLog(Log.INFO, "end connect type = " + type +", ip = "+ip+", port = "+port+", id = "+id);

		}
		
		@Override
		public void setDebug(boolean debug) throws RemoteException {
			RKCloudLog.setDebug(debug);
			LPS.setDebug(debug);
		}
	
		@Override
		public int getConnectState(String type)
				throws RemoteException {
			synchronized (map) {
				NPSConnect npsConnect = map.get(type);
				if(npsConnect != null) {
					return npsConnect.getConnectState().value();
				}
			}
			// A type with no entry reports DISCONNECT instead of failing.
			return ConnectState.DISCONNECT.value();
		}
	};
	
	@Override
	public void onRemove(NPSConnect npsConnect) {
		synchronized (map) {
			// Removes by value because the connection reports itself without its type;
			// values().remove drops the first matching entry.
			map.values().remove(npsConnect);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		writeLog(Log.DEBUG, "----------------onBind------------------");

		return mBindler;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		writeLog(Log.WARN, "----------------onUnbind------------------");

		return super.onUnbind(intent);
	}

}
