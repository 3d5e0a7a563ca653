/*
 * Tests group chat through the chat manager, always as the account "me" that ChatTest logs in.
 * Creating and changing a group is checked against local queries and against what the server
 * returns to another member through as(). Changes made on the server by another account must reach
 * the group callbacks and local data. The remaining tests cover the group sync when the manager
 * starts, group messages in both directions, and the round trip of reminder settings.
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodor.chat.manager.ChatMessageManagerImpl;
import com.calvodor.sdkbase.RKCloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.AndroidHost;

public class GroupTest extends ChatTest {

	/**
	 * Matches the exact strings ChatTest's group callback writes, such as "users <gid>".
	 */
	private boolean event(String event) {
		return AndroidHost.await(() -> groupEvents.contains(event), 10000);
	}

	private String createGroup(List<String> members) {
		// applyGroup's onSuccess result must be the new group id as a String, or the cast throws.
		return (String) request(answer -> chat.applyGroup(members, "team", answer)).succeeds().result;
	}

	@Test
	public void createsAndChangesAGroupThenQuits() throws Exception {
		String bob = newAccount("bob");
		String carol = newAccount("carol");
		String dave = newAccount("dave");
		String gid = createGroup(Arrays.asList(bob, carol));
		assertEquals("team", ((GroupChat) chat.queryChat(gid)).getGroupName());
		// The expected order is the creator first, then the invitees in the order given.
		assertEquals(Arrays.asList(me, bob, carol), chat.queryGroupUsers(gid));
		// Index 0 is taken, so this relies on the new group being the first one listed.
		assertEquals(gid, chat.queryAllMyCreatedGroups().get(0).mChatId);
		assertEquals(gid, chat.queryAllChats().get(0).mChatId);

		GroupChat info = (GroupChat) request(answer -> chat.queryGroupInfo(gid, answer)).succeeds().result;
		assertEquals(3, info.getUserCounts());
		request(answer -> chat.modifyGroupName("team two", gid, answer)).succeeds();
		request(answer -> chat.modifyGroupDescription("about us", gid, answer)).succeeds();
		request(answer -> chat.modifyGroupInviteAuth(gid, false, answer)).succeeds();
		JSONObject onServer = (JSONObject) as(bob, "getGroupInfo.do", "gid", gid);
		assertEquals("team two", onServer.getString("gname"));
		assertEquals("about us", onServer.getString("descri"));
		// Turning invite authority off with false shows up as 0 on the server.
		assertEquals(0, onServer.getInt("invite"));

		request(answer -> chat.inviteUsers(gid, Arrays.asList(dave), answer)).succeeds();
		assertTrue(chat.queryGroupUsers(gid).contains(dave));
		// Inviting someone who is already a member is refused with 2029.
		request(answer -> chat.inviteUsers(gid, Arrays.asList(dave), answer)).fails(2029);
		request(answer -> chat.kickUser(gid, dave, answer)).succeeds();
		assertFalse(chat.queryGroupUsers(gid).contains(dave));
		// After the kick the server counts three members again: me, bob and carol.
		assertEquals(3, ((JSONObject) as(bob, "getGroupInfo.do", "gid", gid)).getInt("total"));

		request(answer -> chat.quitGroup(gid, answer)).succeeds();
		// Once quitGroup succeeds, the group is already gone from the local list.
		assertTrue(chat.queryAllGroups().isEmpty());
	}

	@Test
	public void anEmptyAccountIsRefusedOnce() {
		String bob = newAccount("bob");
		String gid = createGroup(Arrays.asList(bob, newAccount("carol")));
		// Both an empty string and null are tried as the member account.
		for (String empty : Arrays.asList("", null)) {
			List<Integer> failures = new ArrayList<>();
			// Only onFailed is overridden and done is never set, so succeeds() cannot be used;
			// failures are counted directly.
			Answer answer = new Answer() {
				@Override
				public void onFailed(int errorCode, Object object) {
					failures.add(errorCode);
				}
			};
			chat.applyGroup(Arrays.asList(bob, empty), "team", answer);
			chat.inviteUsers(gid, Arrays.asList(newAccount("dave"), empty), answer);
			// No wait comes before this check, so both refusals must arrive inside the calls
			// themselves: exactly one onFailed with code 3 per call, [3, 3].
			assertEquals(Arrays.asList(3, 3), failures);
		}
	}

	@Test
	public void groupCallbacksFollowChangesOthersMake() throws Exception {
		String bob = newAccount("bob");
		// Bob creates the group on the server with me as its only listed member, so only the push
		// path can tell this client.
		String gid = ((JSONObject) as(bob, "createGroup.do", "gname", "bobs", "members", me)).getString("gid");
		assertTrue(event("created " + gid));
		// The member list is awaited on its own, apart from the created event.
		assertTrue(AndroidHost.await(() -> chat.queryGroupUsers(gid).contains(bob), 10000));

		as(bob, "updateGroupInfo.do", "gid", gid, "gname", "renamed");
		assertTrue(AndroidHost.await(() -> "renamed".equals(((GroupChat) chat.queryChat(gid)).getGroupName()), 10000));

		as(bob, "kickFromGroup.do", "gid", gid, "member", me);
		// Removal by another member's kick reports removeType 2.
		assertTrue(event("removed " + gid + " 2"));
		assertTrue(chat.queryAllGroups().isEmpty());
	}

	@Test
	public void syncsAllGroupsWhenTheManagerStarts() throws Exception {
		String bob = newAccount("bob");
		String late = newAccount("late");
		String gid = ((JSONObject) as(bob, "createGroup.do", "gname", "early", "members", late)).getString("gid");
		// The manager is released and the SDK uninitialised so that the same test can log in a
		// second account.
		ChatMessageManagerImpl.release();
		RKCloud.unInit();
		// Cleared so that an event from the first login cannot satisfy the wait for "synced".
		groupEvents.clear();

		startChat(late);
		// "late" was added while it was not logged in, so only the sync at start can bring the
		// group.
		assertTrue(event("synced"));
		assertTrue(AndroidHost.await(() -> !chat.queryAllGroups().isEmpty(), 10000));
		assertEquals(gid, chat.queryAllGroups().get(0).mChatId);
	}

	@Test
	public void sendsAndReceivesGroupMessages() throws Exception {
		String bob = newAccount("bob");
		String gid = createGroup(Arrays.asList(bob, newAccount("carol")));
		send(TextMessage.buildMsg(gid, "hi all"));
		// The group message sits in bob's server queue as a "GMG," item that carries the text.
		assertTrue(server.queued(bob).stream().anyMatch(item -> item.optString("msg").startsWith("GMG,")
				&& item.optString("msg").contains("hi all")));

		// The "id" bob sends becomes the serial number that awaitReceived looks for.
		as(bob, "sendMmsGroup.do", "gid", gid, "mime", "text", "id", "bob-g1", "text", "hello group");
		assertEquals(gid, awaitReceived("bob-g1").mChatId);
	}

	@Test
	public void remindSettingsGoToTheServerAndComeBack() throws Exception {
		ChatMessageManagerImpl manager = ChatMessageManagerImpl.getInstance();
		manager.setMsgRemindOnServer(false, true, false, true, "ding");
		// The setting is sent asynchronously, so the server is polled. Any exception, such as a
		// reply without "result", counts as not yet set.
		assertTrue(AndroidHost.await(() -> {
			try {
				return "ding".equals(((JSONObject) as(me, "getMsgRemind.do")).getJSONObject("result").optString("soundname"));
			} catch (Exception e) {
				return false;
			}
		}, 10000));

		// The test expects the server values 1, 0, 1 and 0 to come back as true, false, true and
		// false in the four flags checked below.
		as(me, "setMsgRemind.do", "notifytype", "1", "msgsumtype", "0", "soundtype", "1", "vibra", "0", "soundname", "bell");
		manager.getMsgRemind();
		RKCloudChatConfigManager config = RKCloudChatConfigManager.getInstance(context);
		// Only the sound is awaited; the other flags are checked at once, so they must be stored
		// in the same update.
		assertTrue(AndroidHost.await(() -> "bell".equals(config.getString("chat.newmsg.notice.sound.uri")), 10000));
		assertTrue(config.getBoolean("chat.newmsg.notice.enable"));
		assertFalse(config.getBoolean("chat.newmsg.notice.msgcontent"));
		assertTrue(config.getBoolean("chat.newmsg.notice.sound"));
		assertFalse(config.getBoolean("chat.newmsg.notice.vibration"));
	}
}
