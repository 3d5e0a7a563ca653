/*
 * Base class for the chat tests. Before each test it logs in a new account, takes the chat manager
 * singleton and registers receive and group callbacks, then waits for the push connection; after
 * each test it releases the manager. The callbacks only append to the shared lists below, and
 * tests read those lists while AndroidHost.await runs the main looper. Requests go through
 * request(), which hands an SDK call a fresh Answer; the test then chooses whether to wait with
 * succeeds() or fails().
 */
package com.calvodor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodor.SdkTest;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.manager.ChatMessageManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;

import stubs.AndroidHost;

/** The app's part for the chat tests: logged in as "me", with the chat manager started and its callbacks recorded. */
public abstract class ChatTest extends SdkTest {
	protected String me;
	protected RKCloudChatMessageManager chat;
	/**
	 * Copy-on-write lists let the test thread stream over them while callbacks append, possibly
	 * from other threads, without a ConcurrentModificationException.
	 */
	protected final List<RKCloudChatBaseMessage> received = new CopyOnWriteArrayList<>();
	protected final List<String> changed = new CopyOnWriteArrayList<>();
	/**
	 * Entries are strings such as "created <gid>" or "removed <gid> 2", so tests match whole
	 * events with contains().
	 */
	protected final List<String> groupEvents = new CopyOnWriteArrayList<>();

	/** The answer of one request. */
	protected static class Answer implements RKCloudChatRequestCallBack {
		/**
		 * The fields are volatile because the SDK may call back on another thread while the test
		 * thread polls done.
		 */
		volatile Object result;
		/**
		 * -1 means onFailed never came; succeeds() relies on this value.
		 */
		volatile int error = -1;
		volatile boolean done;
		final List<Integer> progress = new CopyOnWriteArrayList<>();

		@Override
		public void onSuccess(Object result) {
			this.result = result;
			// done is written after result. With volatile fields, a poller that sees done also
			// sees the result.
			done = true;
		}

		@Override
		public void onFailed(int errorCode, Object object) {
			error = errorCode;
			result = object;
			done = true;
		}

		@Override
		public void onProgress(int value) {
			progress.add(value);
		}

		/** Waits for the answer and checks it was onSuccess. */
		Answer succeeds() {
			// Fails with "no answer" when neither callback arrives within 10 s of running the
			// host.
			assertTrue("no answer", AndroidHost.await(() -> done, 10000));
			// If onFailed came instead, this assertion reports its code.
			assertEquals("onFailed", -1, error);
			return this;
		}

		/** Waits for the answer and checks it was onFailed with the code. */
		void fails(int code) {
			assertTrue("no answer", AndroidHost.await(() -> done, 10000));
			// Only the code is checked; the object passed to onFailed stays in result unchecked.
			assertEquals(code, error);
		}
	}

	@Before
	public void startChat() {
		startChat(newAccount("me"));
	}

	/** Logs the account in and starts the chat manager for it, as the app does. */
	protected void startChat(String account) {
		me = account;
		// login must return 0 before the manager is taken; the other codes show up as failures in
		// RKCloudTest.
		assertEquals(0, login(me, "pw"));
		chat = RKCloudChatMessageManager.getInstance();
		chat.registerRKCloudChatReceivedMsgCallBack(new RKCloudChatReceivedMsgCallBack() {
			@Override
			public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msg) {
				received.add(msg);
			}

			@Override
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs) {
				// Batched messages are flattened into the one received list, so awaitReceived
				// finds them just as it finds single ones.
				msgs.values().forEach(received::addAll);
			}

			@Override
			public void onMsgHasChanged(String msgSerialNum) {
				changed.add(msgSerialNum);
			}
		});
		chat.registerRKCloudChatGroupCallBack(new RKCloudChatGroupCallBack() {
			@Override
			public void onGroupCreated(String groupId) {
				groupEvents.add("created " + groupId);
			}

			@Override
			public void onGroupInfoChanged(String groupId) {
				groupEvents.add("info " + groupId);
			}

			@Override
			public void onGroupUsersChanged(String groupId) {
				groupEvents.add("users " + groupId);
			}

			@Override
			public void onGroupRemoved(String groupId, int removeType) {
				groupEvents.add("removed " + groupId + " " + removeType);
			}

			@Override
			public void onAllGroupInfoSynComplete() {
				groupEvents.add("synced");
			}
		});
		// The wait's result is ignored, so setup goes on without a push connection; a test that
		// needs push then fails in its own waits.
		AndroidHost.await(() -> server.isPushConnected(me), 10000);
	}

	@After
	public void releaseChat() {
		// Runs even when the test failed, so the next startChat begins with a released manager.
		ChatMessageManagerImpl.release();
	}

	/** Makes a request with a new Answer for its callback. */
	protected static Answer request(Consumer<Answer> request) {
		// The consumer must pass the answer to exactly one SDK call. request returns at once, and
		// the caller decides how to wait.
		Answer answer = new Answer();
		request.accept(answer);
		return answer;
	}

	/** Sends the message and waits for onSuccess. */
	protected Answer send(RKCloudChatBaseMessage msg) {
		// Waits only for the sender's onSuccess, not for delivery to anyone.
		return request(answer -> chat.sendChatMsg(msg, answer)).succeeds();
	}

	/** Another account's device calls the server; returns its JSON reply. */
	protected static Object as(String account, String path, String... namesAndValues) throws Exception {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		String session = server.account(account).session;
		// The account's current server session is reused when it has one; otherwise the server
		// logs the account in first.
		return server.call(path, session != null ? session : server.login(account), params);
	}

	/** Waits until a message with the serial number arrived. */
	protected RKCloudChatBaseMessage awaitReceived(String msgSerialNum) {
		// A null serial number throws here when the first message arrives.
		assertTrue("not received: " + msgSerialNum, AndroidHost.await(
				() -> received.stream().anyMatch(msg -> msgSerialNum.equals(msg.mMsgSerialNum)), 10000));
		// If several messages share the serial number, the first to arrive is returned.
		return received.stream().filter(msg -> msgSerialNum.equals(msg.mMsgSerialNum)).findFirst().get();
	}
}
