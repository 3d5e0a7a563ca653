package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.foundation.common.util.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天推送消息
 */
abstract class ChatPushMsg {

	private static final String TAG = ChatPushMsg.class.getSimpleName();
	
	/**
	 * 获取类型
	 */
	public abstract String getType();
	
	/**
	 * 构造聊天推送消息，支持MMS/GMG/JMG/LMG/GUP，如果是其他类型，返回null
	 * 
	 * @param notify 格式为"类型,JSON内容"
	 */
	public static ChatPushMsg build(String notify) {
		if (TextUtils.isEmpty(notify)) {
			return null;
		}
		
		try {
			// Only the first comma separates the type, so commas inside the JSON stay in content,
			// e.g. "GMG,{"a":1,"b":2}" gives type "GMG". Without a comma the result is null.
			String type = notify.substring(0, notify.indexOf(","));
			String content = notify.substring(notify.indexOf(",") + 1);
			// Malformed JSON or any error thrown while a type parses is logged and yields null,
			// the same result callers get for an unknown type.
			JSONObject jsonObj = new JSONObject(content);
			if ("MMS".equals(type)) {
				return MMS.parseNotifyMsg(jsonObj);
			} else if ("GMG".equals(type)) {
				return GMG.parseNotifyMsg(jsonObj);
			} else if ("JMG".equals(type)) {
				return JMG.parseNotifyMsg(jsonObj);
			} else if ("LMG".equals(type)) {
				return LMG.parseNotifyMsg(jsonObj);
			} else if ("GUP".equals(type)) {
				return GUP.parseNotifyMsg(jsonObj);
			}	else {
				return null;
			}
		} catch (Exception e) {
			RKCloudLog.w(TAG, "build -- error info=" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * 根据key获取value
	 * 
	 * @param jo
	 * @param key
	 * @return "",当jo为空、key不存在时，才返回""; 对"null"是有区别的
	 */
	static String getString(JSONObject jo, String key) {
		String value = "";
		try {
			if(jo.has(key)) {
				value = jo.getString(key);
			} 
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getString -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * 根据key获取int类型value
	 * 
	 * @param jo
	 * @param key
	 */
	static int getInt(JSONObject jo, String key) {
		int value = 0;
		try {
			if(jo.has(key)) {
				// An absent key and a non-numeric value both leave the default 0, so callers
				// cannot tell them apart.
				value = jo.getInt(key);
			} 
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
	/**
	 * 根据key获取long类型value
	 * 
	 * @param jo
	 * @param key
	 */
	static long getLong(JSONObject jo, String key) {
		long value = 0;
		try {
			if(jo.has(key)) {
				value = jo.getLong(key);
			} 
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return value;
	}
	
}
