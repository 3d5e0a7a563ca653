package example;

import android.content.Context;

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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidHost;
import stubs.ApiServer;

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
