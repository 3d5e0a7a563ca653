/*
 * Turns pushed or fetched messages into per-type lists and hands each list to the module
 * registered for that type. Pushed messages enter through onReceivedMessage and fetched pages
 * through onThreadResponse; both end in dispatch, which first merges any lists held back earlier.
 * After a fetched page is delivered, its highest serial is stored and acknowledged, and a full
 * page triggers the next fetch. The held lists and the uid they belong to are state shared across
 * calls, and only dispatch reads or writes them, under its lock.
 */
package com.calvodor.sdkbase.impl;

import android.text.TextUtils;

import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.foundation.common.util.RKCloudLog;
import com.calvodor.sdkbase.Result;
import com.calvodor.sdkbase.http.BaseHttpManager;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息分发: takes the messages of getMessage.do and of the push link, hands each module type its
 * list (0 user-defined, 1 chat, 2 calls, 3 meetings), then saves and acknowledges the newest serial.
 * Messages of a type whose module has no callback yet are held for the next delivery.
 */
public class BaseMessageManager implements HttpCallback {
	private static final String TAG = BaseMessageManager.class.getSimpleName();

	private static BaseMessageManager mInstance;

	/**
	 * Lists withheld per type because that type had no callback when they arrived. Insertion order
	 * keeps the types in the order they were first held.
	 */
	private final Map<Integer, ArrayList<String>> heldMessages = new LinkedHashMap<Integer, ArrayList<String>>();
	/** the uid whose messages are held; another user's login drops them */
	private String heldFor;

	public static synchronized BaseMessageManager getInstance() {
		if (mInstance == null) {
			mInstance = new BaseMessageManager();
		}
		return mInstance;
	}

	/** A message the push link carried itself: {"type":n,"msg":"..."}. */
	public void onReceivedMessage(String message) {
		try {
			JSONObject item = new JSONObject(message);
			Map<Integer, ArrayList<String>> messages = new LinkedHashMap<Integer, ArrayList<String>>();
			// An object without an int type or a string msg throws here and is only logged, so
			// nothing from it is dispatched.
			add(messages, item.getInt("type"), item.getString("msg"));
			dispatch(messages);
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "onReceivedMessage--not a message: " + message);
		}
	}

	@Override
	public void onThreadResponse(Result result) {
		if (!RKCloudImpl.isSDKInitSuccess()) {
			return; // a reply to a session that has logged out since
		}
		int code = result.getResultCode();
		// Codes 1010 and 1011 go to httpResponseOnAccountAbnormal whatever the request type,
		// before any other check.
		if (code == 1010 || code == 1011) {
			RKCloudImpl.httpResponseOnAccountAbnormal(code);
			return;
		}
		// Only a successful BASE_GET_MESSAGE reply carries messages, so any other type or nonzero
		// code ends here.
		if (result.getType() != BaseHttpRequestType.BASE_GET_MESSAGE || code != 0) {
			return;
		}

		try {
			// optJSONArray gives null when result is missing or is not an array, and that is
			// treated like an empty page: nothing is dispatched, stored or acknowledged.
			JSONArray items = new JSONObject(result.getJsonResult()).optJSONArray("result");
			if (items == null || items.length() == 0) {
				return;
			}
			// The largest sl is kept, not the last one, so serials 7, 9, 8 store and acknowledge
			// 9. An item without sl, type or msg aborts the whole page before dispatch, so nothing
			// from that page is delivered or acknowledged.
			long maxSerial = 0;
			Map<Integer, ArrayList<String>> messages = new LinkedHashMap<Integer, ArrayList<String>>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				maxSerial = Math.max(maxSerial, item.getLong("sl"));
				add(messages, item.getInt("type"), item.getString("msg"));
			}
			// Dispatch runs before the serial is saved and acknowledged, so messages that no
			// module can take yet are already held when the server is told to drop them.
			dispatch(messages);

			RKCloudImpl.config.put("key_max_message_id", maxSerial);
			RKCloudImpl.rkCloudHttpKit.ackMessage(maxSerial);
			// A page as long as the fetch size of 20 may have more behind it, so another fetch
			// follows. For example, 25 waiting messages arrive as 20 and then 5, and the short
			// second page ends the chain.
			if (items.length() >= GetMessage.getInstance(RKCloudImpl.context).getCountOfGetMessage()) {
				RKCloudImpl.rkCloudHttpKit.getMessage(); // the page was full: more are waiting
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "onThreadResponse--bad reply: " + result.getJsonResult());
		}
	}

	@Override
	public void onThreadProgress(Progress progress) {
	}

	private static void add(Map<Integer, ArrayList<String>> messages, int type, String msg) {
		ArrayList<String> list = messages.get(type);
		if (list == null) {
			list = new ArrayList<String>();
			messages.put(type, list);
		}
		list.add(msg);
	}

	/**
	 * Synchronized so the shared held map is merged and refilled by one caller at a time.
	 */
	private synchronized void dispatch(Map<Integer, ArrayList<String>> messages) {
		// Held lists belong to one uid. When the current uid differs, as after another login, they
		// are dropped, so one account never receives another account's messages.
		if (!TextUtils.equals(heldFor, RKCloudImpl.getUid())) {
			heldMessages.clear();
			heldFor = RKCloudImpl.getUid();
		}
		// Held messages go before new ones of the same type: the held list is extended and put
		// back in place of the new list. A held invite of type 3 plus a new text of type 3 are
		// delivered as [invite, text]. A held type with no new messages is added back to the map
		// as well.
		for (Map.Entry<Integer, ArrayList<String>> held : heldMessages.entrySet()) {
			ArrayList<String> list = messages.get(held.getKey());
			if (list != null) {
				held.getValue().addAll(list);
			}
			messages.put(held.getKey(), held.getValue());
		}
		// Cleared before delivery so that only the types still lacking a callback in the loop
		// below are held again.
		heldMessages.clear();

		for (Map.Entry<Integer, ArrayList<String>> entry : messages.entrySet()) {
			int type = entry.getKey();
			// Type 0 goes to the user-defined callback kept by BaseHttpManager, one call per
			// message, and not to the per-type map.
			if (type == 0) {
				RKCloudReceivedUserDefinedMsgCallBack userCallBack = BaseHttpManager.getInstance()
						.getOnRKCloudReceivedUserDefinedMsgCallBack();
				if (userCallBack == null) {
					heldMessages.put(type, entry.getValue());
					continue;
				}
				for (String msg : entry.getValue()) {
					userCallBack.onReceivedUserDefinedMsg(msg);
				}
				continue;
			}
			// Every other type is looked up in RKCloudImpl's callback map and receives its whole
			// list in a single onMessageReceive call.
			RKCloud.MessageCallBack callBack = RKCloudImpl.getMessageCallBacks().get(type);
			if (callBack == null) {
				RKCloudLog.w(TAG, "dispatch--no callback for type " + type + ", so hold its messages.");
				heldMessages.put(type, entry.getValue());
			} else {
				callBack.onMessageReceive(entry.getValue());
			}
		}
	}
}
