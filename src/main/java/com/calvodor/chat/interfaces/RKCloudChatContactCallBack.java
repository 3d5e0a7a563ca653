/*
 * Supplies display names for accounts from the app, one at a time or as a batch.
 */
package com.calvodor.chat.interfaces;

import java.util.List;
import java.util.Map;

/** The app's names for accounts, used in group tips. */
public interface RKCloudChatContactCallBack {
	/** @return account to name; accounts without a name may be left out */
	Map<String, String> getContactNames(List<String> accounts);

	String getContactName(String account);
}
