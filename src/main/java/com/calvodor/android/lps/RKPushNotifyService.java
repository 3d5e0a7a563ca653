/*
 * Receives intents addressed to this app and hands them to LPS by action, passing the intent's
 * MIME type along: a received message with its text, a connection state decoded from an int by
 * ConnectState.valueOf, or an auth result flag. An intent whose package differs from this app's
 * own is logged and dropped before its action is read.
 */
package com.calvodor.android.lps;

import android.app.IntentService;
import android.content.Intent;

import com.calvodor.foundation.common.util.RKCloudLog;

public class RKPushNotifyService extends IntentService {
	public RKPushNotifyService() {
		super("----------RKNotifyService------------");
	}
	
	private final static String TAG = RKPushNotifyService.class.getSimpleName();
	
	@Override
	protected void onHandleIntent(Intent i) {
		final String pckName = i.getPackage();
		final String type = i.getType();
		
		RKCloudLog.i(TAG, "RKNotifyService:onHandleIntent--action=" + i.getAction() +",  type = " + type);  
		RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--begin----------------" + "pckName = "+ pckName);
		
		// getPackage() is null for an intent without an explicit package, so such intents also
		// fail this check and are ignored.
		if(!getPackageName().equals(pckName)) {
			RKCloudLog.w(TAG, "recive new message, but pckName is wrong, so not notify.");
			return;
		}
		
		String action = i.getAction();
		
		if(LPS.ACTION_LPS_MESSAGE_RECEIVE.equals(action)) {//for receive message
			String message = i.getStringExtra(LPS.LPS_MESSAGE_KEY);
			RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", message : "+message);
			LPS.notifiyNPSMessage(type, message);
		} else if(LPS.ACTION_LPS_CONNECTION_STATE_CHANGE.equals(action)) { //channel state change
			// A missing state extra reads as 0 before ConnectState.valueOf maps it, and a missing
			// auth extra below reads as false.
			int value = i.getIntExtra(LPS.KEY_CONNECTION_STATE_INT, 0);
	        ConnectState state = ConnectState.valueOf(value);
	        RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", state : "+state);
			LPS.notifiyNPSConnectStateChange(type, state);
		} else if(LPS.ACTION_LPS_AUTH_RESULT.equals(action)) { // for auth result
			boolean result = i.getBooleanExtra(LPS.KEY_AUTH_RESULT, false);
			RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", auth result : "+result);
			LPS.notifyNPSAuthResult(type, result);
		}
		
		RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--end----------------");
	}
}
