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
		
		if(!getPackageName().equals(pckName)) {
			RKCloudLog.w(TAG, "recive new message, but pckName is wrong, so not notify.");
			return;
		}
		
		String action = i.getAction();
		
		if("lps.message.receive".equals(action)) {//for receive message
			String message = i.getStringExtra("lps.message.key");
			RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", message : "+message);
			LPS.notifiyNPSMessage(type, message);
		} else if("lps.connection.state.change".equals(action)) { //channel state change
			int value = i.getIntExtra("key.connection.state.int", 0);
	        ConnectState state = ConnectState.valueOf(value);
	        RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", state : "+state);
			LPS.notifiyNPSConnectStateChange(type, state);
		} else if("lps.auth.result.broadcast".equals(action)) { // for auth result
			boolean result = i.getBooleanExtra("key.auth.result", false);
			RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--type : "+type+", auth result : "+result);
			LPS.notifyNPSAuthResult(type, result);
		}
		
		RKCloudLog.i(TAG, "----------------RKNotifyService:onHandleIntent--end----------------");
	}
}
