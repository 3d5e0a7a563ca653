/*
 * Tells the app when a group is created, edited, changes members, is removed, and when every group
 * has been synced.
 */
package com.calvodor.chat.interfaces;

/** Changes to the user's groups. */
public interface RKCloudChatGroupCallBack {
	void onGroupCreated(String groupId);

	void onGroupInfoChanged(String groupId);

	void onGroupUsersChanged(String groupId);

	/** @param removeType 0 the group is gone, 2 the user was kicked, 3 the group was dissolved */
	void onGroupRemoved(String groupId, int removeType);

	void onAllGroupInfoSynComplete();
}
