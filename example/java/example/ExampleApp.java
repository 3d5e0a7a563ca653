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
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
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
 * Android host. Run it with: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AndroidHost.boot();
		ApiServer server = new ApiServer(SystemInfo.getSystemMetaData(context)).start();
		server.addAccount("alice", "secret");
		server.addAccount("bob", "secret");
		RKCloud.setRootHost(ApiServer.HOST, server.port());
		RKCloud.setOnRKCloudReceivedUserDefinedMsgCallBack(msg -> System.out.println("alice received: " + msg));

		final AtomicBoolean answered = new AtomicBoolean();
		RKCloud.init(context, "alice", "secret", new InitCallBack() {
			@Override
			public void onSuccess() {
				System.out.println("init: onSuccess, uid " + RKCloud.getUid());
				answered.set(true);
			}

			@Override
			public void onFail(int errorCode) {
				System.out.println("init: onFail " + errorCode);
				answered.set(true);
			}
		});
		AndroidHost.await(answered::get, 10000);
		AndroidHost.await(() -> server.isPushConnected("alice"), 10000);

		// bob's own server sends alice a user-defined message
		Map<String, String> params = new HashMap<>();
		params.put("username", "bob");
		params.put("dst", "alice");
		params.put("key", server.appKey);
		params.put("content", "hello from bob");
		server.call("sendUserMsg.do", null, params);
		AndroidHost.run(2000);

		// chat: alice sends bob a text and a file; bob's device answers
		RKCloudChatMessageManager chat = RKCloudChatMessageManager.getInstance();
		chat.registerRKCloudChatReceivedMsgCallBack(new RKCloudChatReceivedMsgCallBack() {
			@Override
			public void onReceivedMsg(RKCloudChatBaseChat chatObj, RKCloudChatBaseMessage msg) {
				System.out.println("chat: alice received from " + msg.getSender() + ": " + msg.getContent());
			}

			@Override
			public void onReceivedMsgs(Map<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> msgs) {
				msgs.values().forEach(list -> list.forEach(msg -> onReceivedMsg(null, msg)));
			}

			@Override
			public void onMsgHasChanged(String msgSerialNum) {
				System.out.println("chat: message changed " + msgSerialNum);
			}
		});
		chat.sendChatMsg(TextMessage.buildMsg("bob", "hi bob"), printer("text to bob"));
		File file = new File(context.getCacheDir(), "notes.txt");
		Files.write(file.toPath(), "notes for bob".getBytes("UTF-8"));
		chat.sendChatMsg(FileMessage.buildMsg("bob", file.getPath()), printer("file to bob"));
		AndroidHost.run(2000);
		params.clear();
		params.put("dest", "alice");
		params.put("mime", "text");
		params.put("id", "bob-1");
		params.put("text", "thanks alice");
		server.call("sendMms.do", server.login("bob"), params);
		AndroidHost.run(2000);

		// calls: alice calls bob; bob's device answers, its engine dialing back with the call id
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
		RKCloudAVManager.getInstance().dial("bob", false,
				(state, reason) -> System.out.println("call: state " + state + ", reason " + reason));
		AndroidHost.await(() -> server.queued("bob").stream().anyMatch(item -> item.optString("msg").contains("NCR")), 10000);
		List<JSONObject> queued = server.queued("bob");
		String callId = new JSONObject(queued.get(queued.size() - 1).getString("msg")).getString("id");
		ShadowZaldaViaSipJNI.ringIn("v=0\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\ni={\"cid\":\"" + callId
				+ "\",\"uid\":\"" + server.account("bob").uid + "\"}");
		AndroidHost.run(2000);
		RKCloudAVManager.getInstance().hangup();
		AndroidHost.run(1000);

		RKCloudAV.unInit();
		ChatMessageManagerImpl.release();
		RKCloud.unInit();
		System.out.println("unInit: logged out");
		server.stop();
	}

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
