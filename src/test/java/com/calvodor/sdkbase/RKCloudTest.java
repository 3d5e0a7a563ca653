/*
 * Tests the base SDK as the app uses it. It covers login results, the uid and session kept in the
 * "rkcloud_base_config" preferences, restarts, logout with a request in flight, and the log and
 * fatal-error callbacks, plus user-defined messages. A restart is simulated by copying the
 * preferences, calling RKCloud.unInit (which empties the session) and writing the copy back before
 * the next login. The test server is used to inspect accounts, replace endpoints, hold replies and
 * queue push items.
 */
package com.calvodor.sdkbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.calvodor.SdkTest;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

import stubs.AndroidHost;
import stubs.ApiServer;

public class RKCloudTest extends SdkTest {

	@Test
	public void loginKeepsUidAndSessionAndUsesTheApiHost() {
		String name = newAccount("alice");
		assertEquals(0, login(name, "pw"));
		ApiServer.Account account = server.account(name);
		assertEquals(account.uid, RKCloud.getUid());
		// The session the server issued is saved under "key_user_session".
		assertEquals(account.session, prefs().getString("key_user_session", ""));
		assertEquals(ApiServer.API_HOST, RKCloud.getAPIHost().getHostName());
		assertTrue(AndroidHost.await(() -> server.isPushConnected(name), 10000));
	}

	@Test
	public void loginFailsOnWrongPasswordAndMissingParameters() {
		String name = newAccount("bob");
		// A wrong password gives 1003 and leaves the SDK uninitialised; an empty one gives 3.
		assertEquals(1003, login(name, "wrong"));
		assertFalse(RKCloud.isSDKInitSuccess());
		assertEquals(3, login(name, ""));
		// The one-element array lets the wrapper refer to the handler it replaces, which is only
		// assigned after the lambda is built. The wrapper delegates to that handler, and the test
		// puts it back on the next line.
		ApiServer.Endpoint[] getProfile = new ApiServer.Endpoint[1];
		getProfile[0] = server.endpoint("getProfile.do", call -> {
			JSONObject reply = (JSONObject) getProfile[0].handle(call);
			// A profile reply without "lps" makes login fail with 1.
			reply.remove("lps");
			return reply;
		});
		assertEquals(1, login(name, "pw"));
		server.endpoint("getProfile.do", getProfile[0]);
		assertEquals(0, login(name, "pw"));
	}

	@Test
	public void initAfterARestartUsesTheSavedSessionAtOnce() {
		String name = newAccount("carol");
		assertEquals(0, login(name, "pw"));
		String session = server.account(name).session;
		// Copied before unInit, which empties the saved session.
		Map<String, ?> saved = new HashMap<>(prefs().getAll());
		RKCloud.unInit();
		restore(saved); // as the app finds its data when it starts again

		assertEquals(0, login(name, "pw"));
		assertEquals(server.account(name).uid, RKCloud.getUid());
		assertTrue(AndroidHost.await(() -> server.isPushConnected(name), 10000));
		// The server session is unchanged, so the second login used the saved one without a new
		// server login.
		assertEquals("no new login was made", session, server.account(name).session);
	}

	@Test
	public void logoutClearsTheSessionReleasesRequestsAndClosesPush() throws Exception {
		String name = newAccount("dave");
		assertEquals(0, login(name, "pw"));
		assertTrue(AndroidHost.await(() -> server.isPushConnected(name), 10000));
		// arrived makes sure the request is at the server before logout. release holds the
		// server's reply until after unInit, so any answer would come after logout.
		CountDownLatch arrived = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server.endpoint("held.do", call -> {
			arrived.countDown();
			release.await();
			return ApiServer.ok();
		});
		AtomicInteger answers = new AtomicInteger();
		Request request = new Request(0, RKCloud.getAPIHost(), "/3.0/held.do");
		request.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				answers.incrementAndGet();
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKCloud.chatRequest(request);
		// Blocks only the test thread; the host looper does not run until AndroidHost.await below.
		arrived.await();

		RKCloud.unInit();
		release.countDown();
		assertFalse(RKCloud.isSDKInitSuccess());
		assertEquals("", prefs().getString("key_user_session", ""));
		assertTrue(AndroidHost.await(() -> !server.isPushConnected(name), 10000));
		// No response callback may reach the request that was in flight at logout.
		assertEquals(0, answers.get());
	}

	@Test
	public void logCallbackReceivesTheSdkLines() {
		List<String> lines = new CopyOnWriteArrayList<>();
		// Each line is stored as "tag: msg". The finally block removes the callback so later tests
		// do not write into this list.
		RKCloud.setRKCloudLogCallBack((level, tag, msg) -> lines.add(tag + ": " + msg));
		try {
			assertEquals(0, login(newAccount("erin"), "pw"));
			assertTrue(lines.stream().anyMatch(line -> line.startsWith("RKCloudImpl: ") && line.contains("init sdk")));
		} finally {
			RKCloud.setRKCloudLogCallBack(null);
		}
	}

	@Test
	public void fatalCallbackOnATakenSessionAndAChangedPassword() {
		AtomicInteger fatal = new AtomicInteger();
		// fatal holds the last code reported, so the two waits below tell the first report from
		// the second.
		RKCloud.setOnRKCloudFatalExceptionCallBack(fatal::set);
		String name = newAccount("frank");
		assertEquals(0, login(name, "pw"));
		assertTrue(AndroidHost.await(() -> server.isPushConnected(name), 10000));

		// A new server login replaces the session, and a push item of type 1 is queued; the SDK
		// must then report fatal code 1 and stop.
		server.login(name); // another device takes the account
		server.queue(server.account(name), 1, "{}");
		assertTrue(AndroidHost.await(() -> fatal.get() == 1, 10000));
		assertFalse(RKCloud.isSDKInitSuccess());

		assertEquals(0, login(name, "pw"));
		Map<String, ?> saved = new HashMap<>(prefs().getAll());
		RKCloud.unInit();
		restore(saved);
		server.account(name).pwd = "changed";
		// The password changes only after the preferences are restored. Login answers 0 at once
		// from the saved session, and the server's later refusal brings fatal code 2.
		assertEquals(0, login(name, "pw")); // at once from the saved session; the server then refuses it
		assertTrue(AndroidHost.await(() -> fatal.get() == 2, 10000));
		assertFalse(RKCloud.isSDKInitSuccess());
	}

	@Test
	public void userDefinedMessageIsStoredForTheDestination() {
		String to = newAccount("grace");
		assertEquals(0, login(newAccount("heidi"), "pw"));
		AtomicInteger answer = new AtomicInteger(-1);
		RKCloudImpl.RKCloudSendUserMsgCallBack callBack = new RKCloudImpl.RKCloudSendUserMsgCallBack() {
			@Override
			public void onSuccess(Object result) {
				answer.set(0);
			}

			@Override
			public void onFailed(int errorCode) {
				answer.set(errorCode);
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		// On success the text waits in the recipient's server queue. An unknown recipient is
		// refused with 1002.
		RKCloud.sendUserDefinedMsg(to, "hello", server.appKey, callBack);
		assertTrue(AndroidHost.await(() -> answer.get() == 0, 10000));
		assertTrue(server.queued(to).get(0).toString().contains("hello"));

		answer.set(-1);
		RKCloud.sendUserDefinedMsg("nobody", "hello", server.appKey, callBack);
		assertTrue(AndroidHost.await(() -> answer.get() == 1002, 10000));
	}

	private SharedPreferences prefs() {
		// Mode 0 is Context.MODE_PRIVATE.
		return context.getSharedPreferences("rkcloud_base_config", 0);
	}

	/**
	 * Writes a copied preferences map back. Values that are not Integer or Long are cast to
	 * String, so the copy may hold only those three types.
	 */
	private void restore(Map<String, ?> saved) {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, ?> entry : saved.entrySet()) {
			if (entry.getValue() instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) entry.getValue());
			} else if (entry.getValue() instanceof Long) {
				editor.putLong(entry.getKey(), (Long) entry.getValue());
			} else {
				editor.putString(entry.getKey(), (String) entry.getValue());
			}
		}
		// commit writes synchronously, so the next login already sees the restored values.
		editor.commit();
	}
}
