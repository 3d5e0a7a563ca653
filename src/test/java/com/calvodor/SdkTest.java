/*
 * Base class for Robolectric tests that run the SDK against an in-process API server. Before each
 * test it boots the Android host, starts the shared server on first use, and points the SDK at
 * that server in debug mode. After each test it uninitializes the SDK. Subclasses create accounts
 * with newAccount and log in through login, which blocks until init answers.
 */
package com.calvodor;

import android.content.Context;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.util.SystemInfo;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidHost;
import stubs.ApiServer;

/** The host app's part for the tests: the stand-in server, the root host, login and logout. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	/**
	 * Static, so one server and its accounts outlive each test; only the first test starts it.
	 */
	protected static ApiServer server;
	/**
	 * Static counter appended to the prefix so that names stay unique across the whole run, for
	 * example push1 and then push2.
	 */
	private static int accounts = 0;
	protected Context context;

	@Before
	public void startHost() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AndroidHost.boot();
		if (server == null) {
			server = new ApiServer(SystemInfo.getSystemMetaData(context)).start();
		}
		RKCloud.setRootHost(ApiServer.HOST, server.port());
		RKCloud.setDebugMode(true);
	}

	@After
	public void logout() {
		RKCloud.unInit();
	}

	/** A new account on the server, with password "pw". */
	protected static String newAccount(String prefix) {
		String name = prefix + (++accounts);
		server.addAccount(name, "pw");
		return name;
	}

	/** RKCloud.init's answer: 0 for onSuccess, else onFail's code. */
	protected int login(String name, String pwd) {
		return login(name, pwd, () -> {
		});
	}

	/** As login, starting the app's modules in onSuccess, before messages are fetched. */
	protected int login(String name, String pwd, Runnable startModules) {
		// Holds -1 until init answers. onSuccess stores 0 and onFail stores a positive code,
		// either of which ends the await below.
		final AtomicInteger code = new AtomicInteger(-1);
		RKCloud.init(context, name, pwd, new InitCallBack() {
			@Override
			public void onSuccess() {
				// startModules runs before code is set, so the modules exist by the time login
				// returns.
				startModules.run();
				code.set(0);
			}

			@Override
			public void onFail(int errorCode) {
				code.set(errorCode);
			}
		});
		AndroidHost.await(() -> code.get() >= 0, 10000);
		return code.get();
	}
}
