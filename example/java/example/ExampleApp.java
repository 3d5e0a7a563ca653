/*
 * Drives the SDK end to end as a host app would, logged in as alice against a local API server
 * that holds two accounts. bob's side is played by requests sent straight to the server and by
 * ringIn on the engine shadow. The steps run in a fixed order: boot the host, start the server,
 * point the SDK at it, and log in. Next come a user-defined message, chat text and a file, a
 * one-to-one call and a meeting. The teardown then undoes the modules in reverse before stopping
 * the server.
 */
package example;

import android.content.Context;

import com.calvodor.av.RKCloudAV;
import com.calvodor.av.RKCloudAVManager;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatMessageManager;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.manager.ChatMessageManagerImpl;
import com.calvodor.multiVoice.RKCloudMeeting;
import com.calvodor.multiVoice.RKCloudMeetingManager;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidHost;
import stubs.ApiServer;
import stubs.ShadowZaldaViaSipJNI;

/**
 * The SDK as a host app uses it, against the stand-in server on this machine; Robolectric is the
 * Android host, and bob's device is played through the server and the engine stand-in. Run it
 * with: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	private static final String SDP = "v=0\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The host is booted before the server is built, because the server takes the app's
		// metadata from SystemInfo through this context.
		AndroidHost.boot();
		ApiServer server = new ApiServer(SystemInfo.getSystemMetaData(context)).start();
		server.addAccount("alice", "secret");
		server.addAccount("bob", "secret");
		String bob = server.login("bob"); // bob's device is logged in too
		// Must come before init, so that login and every later request go to the local server's
		// port.
		RKCloud.setRootHost(ApiServer.HOST, server.port());
		// Set before init, so the handler is already in place when alice's push link comes up.
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(msg -> System.out.println("alice received: " + msg));

		// Either init callback sets the flag, so it only records that init answered, not that it
		// succeeded; a failed init still lets the test go on.
		final AtomicBoolean answered = new AtomicBoolean();
		RKCloud.init(context, "alice", "secret", new InitCallBack() {
			@Override
			public void onSuccess() {
				System.out.println("init: onSuccess, uid " + RKCloud.getUid());
				// Modules are started before the flag is set, so the chat, call and meeting
				// handlers exist before the test sends anything that arrives by push.
				startModules();
				answered.set(true);
			}

			@Override
			public void onFail(int errorCode) {
				System.out.println("init: onFail " + errorCode);
				answered.set(true);
			}
		});
		AndroidHost.await(answered::get, 10000);
		// The user message and the chat replies reach alice through her push link, so the test
		// waits until the server sees that link.
		AndroidHost.await(() -> server.isPushConnected("alice"), 10000);

		// bob's own server sends alice a user-defined message
		server.call("sendUserMsg.do", null, params("username", "bob", "dst", "alice", "key", server.appKey,
				"content", "hello from bob"));
		AndroidHost.run(2000);

		// chat: alice sends bob a text and a file; bob's device answers
		RKCloudChatMessageManager chat = RKCloudChatMessageManager.getInstance();
		chat.sendChatMsg(TextMessage.buildMsg("bob", "hi bob"), printer("text to bob"));
		// A real file in the app's cache directory, written as UTF-8 bytes, so
		// FileMessage.buildMsg has something to attach.
		File file = new File(context.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "notes for bob".getBytes("UTF-8"));
		chat.sendChatMsg(FileMessage.buildMsg("bob", file.getPath()), printer("file to bob"));
		AndroidHost.run(2000);
		// Sent with bob's token as his device; it reaches alice through the chat callback
		// registered in startModules.
		server.call("sendMms.do", bob, params("dest", "alice", "mime", "text", "id", "bob-1", "text", "thanks alice"));
		AndroidHost.run(2000);

		// calls: alice calls bob; bob's device answers, its engine dialing back with the call id
		RKCloudAVManager.getInstance().dial("bob", false,
				(state, reason) -> System.out.println("call: state " + state + ", reason " + reason));
		// The dial makes the server queue a new-call push for bob; the test polls until bob's
		// newest queued message contains "NCR".
		AndroidHost.await(() -> lastPush(server, "bob").contains("NCR"), 10000);
		// The call id is read from the "id" field of that same NCR push, matching what
		// AVPushMsg.getJson writes.
		String callId = new JSONObject(lastPush(server, "bob")).getString("id");
		// Feeds the engine shadow an incoming session whose cid and uid match the dialed call, so
		// bob's device appears to answer it.
		ShadowZaldaViaSipJNI.ringIn(SDP + "i={\"cid\":\"" + callId + "\",\"uid\":\"" + server.account("bob").uid + "\"}");
		AndroidHost.run(2000);
		// alice ends the call herself after it has had time to connect.
		RKCloudAVManager.getInstance().hangup();
		AndroidHost.run(1000);

		// meetings: alice opens one, invites bob, and leaves
		RKCloudMeetingManager meetings = RKCloudMeetingManager.getInstance();
		meetings.dial("weekly", new RKCloudMeetingStateCallBack() {
			@Override
			public void onCallStateCallback(int state, int stateReason) {
				System.out.println("meeting: state " + state + ", reason " + stateReason);
			}

			@Override
			public void onConfMemberStateChangeCallBack(String account, int state) {
				System.out.println("meeting: member " + account + " state " + state);
			}

			@Override
			public void onConfStateSYNCallBack() {
				// Prints only the account keys of the attendee map held by the meeting manager at
				// sync time.
				System.out.println("meeting: members " + RKCloudMeetingManager.getInstance().getAttendeeInfos().keySet());
			}
		});
		AndroidHost.run(2000);
		meetings.inviteAttendees(Arrays.asList("bob"), "see you", new RKCloudMeetingRequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				System.out.println("meeting: bob invited");
			}

			@Override
			public void onFailed(int errorCode) {
				System.out.println("meeting: invite failed " + errorCode);
			}
		});
		AndroidHost.run(1000);
		meetings.hangup();
		AndroidHost.run(1000);

		// The modules are released in reverse order of startup, with the base RKCloud last; the
		// server stops only after that, so the logout can still reach it.
		RKCloudMeeting.unInit();
		RKCloudAV.unInit();
		ChatMessageManagerImpl.release();
		RKCloud.unInit();
		System.out.println("unInit: logged out");
		server.stop();
	}

	/** What an app starts once it is logged in, before its messages come. */
	private static void startModules() {
		// Registered right after login, so messages pushed afterwards are delivered here.
		RKCloudChatMessageManager.getInstance().registerRKCloudChatReceivedMsgCallBack(new RKCloudChatReceivedMsgCallBack() {
			@Override
			public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msg) {
				System.out.println("chat: alice received from " + msg.getSender() + ": " + msg.getContent());
			}

			@Override
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs) {
				// Flattens the map and hands each message to onReceivedMsg with a null chat, which
				// onReceivedMsg never reads.
				msgs.values().forEach(list -> list.forEach(msg -> onReceivedMsg(null, msg)));
			}

			@Override
			public void onMsgHasChanged(String msgSerialNum) {
			}
		});
		RKCloudAV.init(new RKCloudAVNewCallCallBack() {
			@Override
			public void onNewCall(String callerAccount, boolean isVideoCall) {
				System.out.println("call: new call from " + callerAccount);
			}

			@Override
			public void onMissedCall(String callerAccount, boolean isVideoCall, long time) {
				System.out.println("call: missed call from " + callerAccount);
			}
		});
		// Prints how many invites arrived.
		RKCloudMeeting.init(invites -> System.out.println("meeting: invited " + invites.size()));
	}

	/**
	 * Pairs alternate names and values: params("dest", "alice", "id", "bob-1") gives {dest=alice,
	 * id=bob-1}. With an odd count, the final name throws ArrayIndexOutOfBoundsException, and a
	 * repeated name keeps its last value.
	 */
	private static Map<String, String> params(String... namesAndValues) {
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			params.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return params;
	}

	private static String lastPush(ApiServer server, String account) {
		List<JSONObject> queued = server.queued(account);
		// Returns the "msg" string of the newest queued push, or "" when nothing is queued or the
		// field is missing, so a contains check stays false until then.
		return queued.isEmpty() ? "" : queued.get(queued.size() - 1).optString("msg");
	}

	/**
	 * Each send's outcome is printed under the given label; progress updates are ignored.
	 */
	private static RKCloudChatRequestCallBack printer(final String what) {
		return new RKCloudChatRequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				System.out.println("chat: " + what + " sent");
			}

			@Override
			public void onFailed(int errorCode, Object object) {
				System.out.println("chat: " + what + " failed " + errorCode);
			}

			@Override
			public void onProgress(int value) {
			}
		};
	}
}
