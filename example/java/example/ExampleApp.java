package example;

import android.content.Context;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.util.SystemInfo;

import java.util.HashMap;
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

		RKCloud.unInit();
		System.out.println("unInit: logged out");
		server.stop();
	}
}
