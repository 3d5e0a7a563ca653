/*
 * Builds call ids of the form <uid>-<millis>-NN, where NN is a two-digit counter that runs 01 to
 * 99, wraps to 00, then continues at 01.
 */
package com.calvodor.av.util;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

public class Util {

	private static int callIdIndex = 0;
	
	public synchronized static String createNewCallId(){
		callIdIndex ++;
		if(callIdIndex >= 100){
			callIdIndex = 0;
		}
		
		if(callIdIndex < 10){
			return String.format(Locale.US, "%s-%s-0%d", RKCloud.getUid(),
					System.currentTimeMillis(), callIdIndex);
		}else{
			return String.format(Locale.US, "%s-%s-%d", RKCloud.getUid(),
					System.currentTimeMillis(), callIdIndex);
		}
	}
}
