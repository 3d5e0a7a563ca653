/*
 * Receives intents for this app's push layer and dispatches them by action to LPS static
 * notifiers, with the intent's MIME type naming the connection. System connectivity, Wi-Fi and
 * screen-unlock broadcasts are passed to LogoutManager as wake-up signals.
 */
package com.calvodor.android.lps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.impl.LogoutManager;

public class RKPushBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = RKPushBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		String pckName = intent.getPackage();
		// The MIME type carries the connection type set by NPSConnect, not a real content type.
		String type = intent.getType();
		// System broadcasts carry no package, so only the wake-up actions pass without one.
		if (!context.getPackageName().equals(pckName) && !isSystemWakeUp(intent.getAction())) {
			return;
		}
		
		String action = intent.getAction();
	
		if (LPS.ACTION_LPS_MESSAGE_RECEIVE.equals(action)) {
			
			String message = intent.getStringExtra(LPS.LPS_MESSAGE_KEY);
			RKCloudLog.i(TAG,"----------------RKCLoudBroadcastReceiver:onReceive--type : "+type+", message : "+message);
			
			LPS.notifiyNPSMessage(type, message);
			
		} else if (LPS.ACTION_LPS_CONNECTION_STATE_CHANGE.equals(action)) {
			
			// A missing extra defaults to 0 before the conversion to ConnectState.
			int value = intent.getIntExtra(LPS.KEY_CONNECTION_STATE_INT, 0);
			ConnectState state = ConnectState.valueOf(value);
			RKCloudLog.i(TAG,"----------------RKCLoudBroadcastReceiver:onReceive--type : "+type+", state : "+state);
			
			LPS.notifiyNPSConnectStateChange(type, state);
			
		} else if(LPS.ACTION_LPS_AUTH_RESULT.equals(action)){
			
			// A missing extra counts as failure.
			boolean isSuccess = intent.getBooleanExtra(LPS.KEY_AUTH_RESULT, false);
			RKCloudLog.i(TAG,"----------------RKCLoudBroadcastReceiver:onReceive--type : "+type+", auth result : "+isSuccess);
			
			LPS.notifyNPSAuthResult(type, isSuccess);
			
		} else if (isSystemWakeUp(action)){
			
			LogoutManager.getInstance().systemWakeUp(context.getApplicationContext());
		} 
	}
	
	/**
	 * Returns false for a null or empty action; true only for the five system actions listed.
	 */
	private boolean isSystemWakeUp(String action){
		
		boolean isSystemWakeUp = false;
		
		if(TextUtils.isEmpty(action)){
			return isSystemWakeUp;
		}
		
		if(Intent.ACTION_USER_PRESENT.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
				|| WifiManager.RSSI_CHANGED_ACTION.equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)){
			isSystemWakeUp = true;
		}
		
		return isSystemWakeUp;
	}
}
