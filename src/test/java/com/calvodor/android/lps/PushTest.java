/*
 * Robolectric tests of message delivery after login. Messages queued on the server for an account
 * must reach the callback registered for their type, in order, and then be acknowledged so that
 * the queue empties. Each test registers per-type callbacks that append into received, and
 * unregisters all of them afterwards. The cases cover paging past one fetch, holding a type until
 * its module registers, recovery after the broker restarts, and a user-defined message sent by
 * another account.
 */
package com.calvodor.android.lps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.calvodor.SdkTest;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.AndroidHost;
import stubs.ApiServer;

/** After login the push link fetches what the server queues and hands each module its messages. */
public class PushTest extends SdkTest {
	/**
	 * Concurrent collections, because the callbacks fill these lists while the test thread polls
	 * them.
	 */
	private final Map<Integer, List<String>> received = new ConcurrentHashMap<>();

	@After
	public void unregisterModules() {
		// Types 1 to 3 and the user-defined callback are reset so that a lambda from this test
		// cannot receive the next test's messages.
		for (int type = 1; type <= 3; type++) {
			RKCloud.setMessageCallBack(type, null);
		}
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(null);
	}

	private void registerModules(int... types) {
		for (int type : types) {
			// The list is put in place before the callback is set, so the callback always finds
			// its entry.
			received.put(type, new CopyOnWriteArrayList<>());
			RKCloud.setMessageCallBack(type, messages -> received.get(type).addAll(messages));
		}
	}

	private String loginConnected() {
		String name = newAccount("push");
		assertEquals(0, login(name, "pw"));
		// Waiting for the push connection means messages queued afterwards arrive by push rather
		// than through the login fetch.
		assertTrue(AndroidHost.await(() -> server.isPushConnected(name), 10000));
		return name;
	}

	@Test
	public void notifiedMessagesReachTheirModuleAndAreAcknowledged() {
		registerModules(1, 2, 3);
		String name = loginConnected();
		ApiServer.Account account = server.account(name);
		server.queue(account, 1, "chat");
		server.queue(account, 2, "call");
		server.queue(account, 3, "meeting");

		// Every list must hold exactly one message, and each must be the one queued for its type.
		// The queue then empties once the acknowledgement reaches the server.
		assertTrue(AndroidHost.await(() -> received.values().stream().allMatch(list -> list.size() == 1), 10000));
		assertEquals("chat", received.get(1).get(0));
		assertEquals("call", received.get(2).get(0));
		assertEquals("meeting", received.get(3).get(0));
		assertTrue(AndroidHost.await(() -> server.queued(name).isEmpty(), 10000));
	}

	@Test
	public void aFullPageIsFollowedByTheNextOne() {
		String name = newAccount("many");
		List<String> sent = new ArrayList<>();
		for (int i = 0; i < 25; i++) { // queued while offline; one page holds 20
			sent.add("m" + i);
			server.queue(server.account(name), 1, "m" + i);
		}
		// Registered before login so that the first page of 20 is delivered rather than held. The
		// full page then triggers a second fetch for the last 5, and the comparison with sent
		// checks the order across both pages.
		registerModules(1);
		assertEquals(0, login(name, "pw"));
		assertTrue(AndroidHost.await(() -> received.get(1).size() == 25, 10000));
		assertEquals(sent, received.get(1));
	}

	@Test
	public void messagesOfAModuleNotYetStartedAreHeldForIt() {
		registerModules(1);
		String name = loginConnected();
		server.queue(server.account(name), 3, "invite");
		// An empty queue shows the type 3 message was fetched and acknowledged even though no
		// module took it, so it is now held.
		assertTrue(AndroidHost.await(() -> server.queued(name).isEmpty(), 10000));

		// Registering alone delivers nothing. A new message of any type is needed to run dispatch,
		// which then delivers the held invite.
		registerModules(3);
		server.queue(server.account(name), 1, "text");
		assertTrue(AndroidHost.await(() -> received.get(3).size() == 1, 10000));
		assertEquals("invite", received.get(3).get(0));
	}

	@Test
	public void theLinkComesBackAfterTheBrokerWasDownAndFetchesWhatWaited() throws Exception {
		registerModules(1);
		String name = loginConnected();
		server.queue(server.account(name), 1, "before"); // once it arrives, the link is subscribed
		assertTrue(AndroidHost.await(() -> received.get(1).size() == 1, 10000));
		// The link has settled once its keep-alive alarm is set; a drop before that can lose the retry.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertTrue(AndroidHost.await(() -> !alarms.getScheduledAlarms().isEmpty(), 10000));
		// Stopping the broker drops the push link. Running the host for half a second lets the
		// drop be seen before the next message is queued.
		server.stopBroker();
		AndroidHost.run(500);
		server.queue(server.account(name), 1, "while down");
		server.startBroker();
		assertTrue(AndroidHost.await(() -> received.get(1).size() == 2, 15000)); // retried on the SDK's alarm
		assertTrue(server.isPushConnected(name));
	}

	@Test
	public void userDefinedMessageFromAnotherAccountReachesTheApp() throws Exception {
		List<String> messages = new CopyOnWriteArrayList<>();
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(messages::add);
		String name = loginConnected();
		String other = newAccount("sender");
		Map<String, String> params = new HashMap<>();
		params.put("username", other);
		params.put("dst", name);
		params.put("key", server.appKey);
		params.put("content", "ping");
		// sendUserMsg.do posts the content from other to name, and errcode 0 is the server's
		// acceptance.
		assertEquals(0, server.<JSONObject>call("sendUserMsg.do", null, params).getInt("errcode"));

		assertTrue(AndroidHost.await(() -> messages.size() == 1, 10000));
		// The delivered string is in the server's own form, so the test checks only that it
		// contains the content and the sender.
		assertTrue(messages.get(0).contains("ping"));
		assertTrue(messages.get(0).contains(other));
		assertTrue("acknowledged", AndroidHost.await(() -> server.queued(name).isEmpty(), 10000));
		RKCloudImpl.rkCloudHttpKit.getMessage(); // a fetch now finds nothing more
		AndroidHost.run(500);
		// Still one message: an acknowledged message is not delivered again.
		assertEquals(1, messages.size());
	}
}
