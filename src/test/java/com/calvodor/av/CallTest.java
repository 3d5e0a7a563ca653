/*
 * Robolectric tests of audio and video calls between the logged-in account me and a peer whose
 * device exists only as server-side pushes and the shadowed SIP engine. Each test starts with me
 * logged in, a live push link, and the AV module initialized with a callback that records new and
 * missed calls. State changes arrive as state/reason strings in states. Outgoing calls are
 * answered by reading the NCR push queued for the peer and ringing its SDP back in through
 * ShadowZaldaViaSipJNI. Incoming calls are created with newCall.do in the caller's session.
 */
package com.calvodor.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.calvodor.SdkTest;
import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;
import com.zaldavia.jni.ZaldaViaJNI;
import com.zaldavia.jni.impl.ZaldaViaJNIImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AndroidHost;
import stubs.ApiServer;
import stubs.ShadowZaldaViaSipJNI;

public class CallTest extends SdkTest {
	/**
	 * A minimal SDP with one audio line. talkTo and callFromPeer append VIDEO for video calls, and
	 * talkTo also adds an i= line.
	 */
	private static final String SDP = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
			+ "c=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n";
	private static final String VIDEO = "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n";

	private String me;
	private String peer;
	private RKCloudAVManager av;
	/**
	 * Both lists record entries in arrival order as plain strings, so whole sequences can be
	 * compared through toString.
	 */
	private final List<String> states = new CopyOnWriteArrayList<>();
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private final RKCloudAVStateCallBack stateCallBack = (state, reason) -> states.add(state + "/" + reason);

	@Before
	public void startAV() {
		me = newAccount("me");
		peer = newAccount("peer");
		server.login(peer); // the peer's device is logged in
		assertEquals(0, login(me, "pw"));
		// Call messages arrive by push, so setup waits for the link before initializing AV.
		assertTrue(AndroidHost.await(() -> server.isPushConnected(me), 10000));
		RKCloudAV.init(new RKCloudAVNewCallCallBack() {
			@Override
			public void onNewCall(String callerAccount, boolean isVideoCall) {
				calls.add("new " + callerAccount + " " + isVideoCall);
			}

			@Override
			public void onMissedCall(String callerAccount, boolean isVideoCall, long time) {
				calls.add("missed " + callerAccount);
			}
		});
		av = RKCloudAVManager.getInstance();
	}

	@After
	public void stopAV() {
		RKCloudAV.unInit();
		// Waits until the engine reports a negative call number, so the next test does not start
		// while a call is still current.
		AndroidHost.await(() -> ZaldaViaJNIImpl.getInstance().getCurrentCallno() < 0, 5000);
	}

	private boolean state(String state) {
		// Uses contains rather than the last entry, so a state counts even if later states have
		// followed it.
		return AndroidHost.await(() -> states.contains(state), 10000);
	}

	/** As state, for an end before a redial: the end is reported just before the SDK is idle again, so this waits a moment more, as a user would. */
	private boolean ended(String state) {
		boolean seen = state(state);
		AndroidHost.run(200);
		return seen;
	}

	/** Waits until the newest call push the server queued for the account has the type, and returns it. */
	private JSONObject awaitPush(String account, String type) throws Exception {
		assertTrue("no " + type + " for " + account, AndroidHost.await(() -> {
			List<JSONObject> queued = server.queued(account);
			// Only the newest item queued for the account is matched, by looking for "type":"X" in
			// its msg text; an older push of that type does not count.
			return !queued.isEmpty() && queued.get(queued.size() - 1).optString("msg").contains("\"type\":\"" + type + "\"");
		}, 10000));
		List<JSONObject> queued = server.queued(account);
		// The msg field is itself JSON text, parsed here into the call message.
		return new JSONObject(queued.get(queued.size() - 1).getString("msg"));
	}

	/** Dials the peer, and the peer's device answers: its engine dials back with its SDP. */
	private int talkTo(boolean video) throws Exception {
		av.dial(peer, video, stateCallBack);
		assertTrue(state("2/3000"));
		JSONObject ncr = awaitPush(peer, "NCR");
		assertEquals(me, ncr.getString("srcname"));
		// The answer's i= line carries the call id taken from the NCR and the peer's uid; ringIn
		// hands the engine an incoming call with this SDP.
		String answer = SDP + (video ? VIDEO : "") + "i={\"cid\":\"" + ncr.getString("id") + "\",\"uid\":\""
				+ server.account(peer).uid + "\"}";
		int callNo = ShadowZaldaViaSipJNI.ringIn(answer);
		// The returned call number lets tests report engine events for this call later.
		assertTrue(state("4/3000"));
		return callNo;
	}

	/** The peer's device calls: the server pushes NCR to this one. */
	private void callFromPeer(String caller, boolean video) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("rs", ApiServer.HOST);
		params.put("dest", me);
		// System.nanoTime keeps the call ids distinct, so two calls from the same caller in one
		// test get different ids.
		params.put("id", caller + "-call-" + System.nanoTime());
		params.put("isvideo", video ? "1" : "0");
		params.put("ice", ApiServer.HOST + ":3478");
		params.put("authnm", "a");
		params.put("authpwd", "b");
		params.put("srcname", "");
		params.put("wss", "5062");
		params.put("tcp", "5060");
		params.put("tls", "5061");
		params.put("sdp", SDP + (video ? VIDEO : ""));
		String session = server.account(caller).session;
		// Reuses the caller's session if it has one and otherwise logs the caller in first, so any
		// test account can place the call.
		server.call("newCall.do", session != null ? session : server.login(caller), params);
	}

	@Test
	public void placesAudioAndVideoCallsThatTheOtherDeviceAnswers() throws Exception {
		talkTo(false);
		assertEquals(4, av.getAVCallInfo().callState);
		av.hangup();
		assertTrue(state("5/3000"));
		// The whole sequence is checked: the answered audio call goes 1, 2, 4, 5, all with reason
		// 3000.
		assertEquals("[1/3000, 2/3000, 4/3000, 5/3000]", states.toString());

		states.clear();
		talkTo(true);
		// A video call also reports 11 after 4, and only then are both renderers expected.
		assertTrue(state("11/3000"));
		assertNotNull(av.getLocalRenderer());
		assertNotNull(av.getRemoteRenderer());
		av.hangup();
		assertTrue(state("5/3000"));
		assertEquals("[1/3000, 2/3000, 4/3000, 11/3000, 5/3000]", states.toString());
	}

	@Test
	public void answersAnIncomingCallAndHangsUp() throws Exception {
		RKCloudAV.setRKCloudAVStateCallBack(stateCallBack);
		callFromPeer(peer, false);
		assertTrue(AndroidHost.await(() -> calls.contains("new " + peer + " false"), 10000));
		av.answer();
		assertTrue(AndroidHost.await(() -> !ShadowZaldaViaSipJNI.dialed.isEmpty(), 10000));
		// Answering makes the engine dial the caller, and the dialed string starts with the
		// caller's uid, localhost and the tcp port 5060 given in newCall.do.
		assertTrue(ShadowZaldaViaSipJNI.dialed.get(0).startsWith(server.account(peer).uid + " localhost:5060 "));
		// Engine event 1 with state 4 for the last call number plays the caller's answer; until
		// that event arrives the call does not reach 4.
		ShadowZaldaViaSipJNI.report(1, "{\"callNo\":" + ShadowZaldaViaSipJNI.lastCallNo + ",\"state\":4}"); // the caller's engine answers
		assertTrue(state("4/3000"));

		av.hangup();
		assertTrue(state("5/3000"));
		RKCloudAVCallLog log = av.getAllCallLogs().get(0);
		assertEquals(peer, log.number);
		// An answered incoming call is logged with callType 3.
		assertEquals(3, log.callType);
	}

	@Test
	public void endsWithTheReasonOfWhoeverEndsIt() throws Exception {
		int callNo = talkTo(false);
		// State 0 for this call number plays the peer ending the call, and the SDK then ends it
		// with reason 3002.
		ShadowZaldaViaSipJNI.report(1, "{\"callNo\":" + callNo + ",\"state\":0}"); // the peer hangs up
		assertTrue(ended("5/3002"));
		// An outgoing call that the peer ended is logged with callType 2.
		assertEquals(2, av.getAllCallLogs().get(0).callType);

		states.clear();
		av.dial(peer, false, stateCallBack);
		assertTrue(state("2/3000"));
		String callId = awaitPush(peer, "NCR").getString("id");
		// The peer's rejection is built by hand as a pushMessage.do of type RJC. Its text carries
		// the call id from the NCR and cause 3004, and that cause becomes the end reason.
		Map<String, String> rjc = new HashMap<>();
		rjc.put("dest", me);
		rjc.put("type", "RJC");
		rjc.put("ptype", "2");
		rjc.put("text", "{\"type\":\"RJC\",\"id\":\"" + callId + "\",\"time\":1,\"srcname\":\"" + peer + "\",\"destname\":\""
				+ peer + "\",\"cause\":3004}");
		server.call("pushMessage.do", server.account(peer).session, rjc); // the peer rejects
		assertTrue(state("5/3004"));

		states.clear();
		RKCloudAV.setRKCloudAVStateCallBack(stateCallBack);
		callFromPeer(peer, false);
		assertTrue(AndroidHost.await(() -> calls.size() == 1, 10000));
		// Hanging up an incoming call that was never answered ends it with 3004, pushes an RJC
		// with that cause to the caller, and logs callType 1.
		av.hangup(); // this side rejects
		assertTrue(state("5/3004"));
		assertEquals(3004, awaitPush(peer, "RJC").getInt("cause"));
		assertEquals(1, av.getAllCallLogs().get(0).callType);
	}

	@Test
	public void aCallWhileBusyIsRejectedAndReportedMissed() throws Exception {
		talkTo(false);
		String other = newAccount("other");
		// A second incoming call during a talk is refused at once with cause 3005 and reported
		// through onMissedCall. It is logged as a missed video call, and the current call stays in
		// state 4.
		callFromPeer(other, true);
		assertTrue(AndroidHost.await(() -> calls.contains("missed " + other), 10000));
		assertEquals(3005, awaitPush(other, "RJC").getInt("cause"));
		RKCloudAVCallLog log = av.getAllCallLogs().get(0);
		assertEquals(other, log.number);
		assertEquals(1, log.callType);
		assertTrue(log.isVideoCall);
		assertEquals(4, av.getAVCallInfo().callState);
	}

	@Test
	public void anUnansweredCallEndsAfterItsTimeout() throws Exception {
		av.dial(peer, false, stateCallBack);
		assertTrue(state("2/3000"));
		// The longer wait allows for the SDK's own ring timeout. The call ends with reason 3006
		// and an RMC push to the peer.
		assertTrue(AndroidHost.await(() -> states.contains("5/3006"), 60000));
		awaitPush(peer, "RMC");
		RKCloudAVCallLog log = av.getAllCallLogs().get(0);
		assertEquals(2, log.callType);
		// The call was never answered, so its log has zero duration.
		assertEquals(0, log.duration);
	}

	@Test
	public void controlsTheCallInProgress() throws Exception {
		// Makes Robolectric's package manager report a camera for the video call.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		talkTo(true);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		av.mute(true);
		// mute is checked directly against the platform AudioManager's microphone state.
		assertTrue(audio.isMicrophoneMute());
		av.mute(false);
		assertFalse(audio.isMicrophoneMute());

		av.stopVideo();
		assertFalse(av.getAVCallInfo().isCurrVideoOpen);
		// Each video toggle sends a text through the engine. The newest text holds "value":4 after
		// a stop and "value":2 after a start, escaped because it is JSON inside a string.
		assertTrue(ShadowZaldaViaSipJNI.texts.get(ShadowZaldaViaSipJNI.texts.size() - 1).contains("\\\"value\\\":4"));
		av.startVideo();
		assertTrue(av.getAVCallInfo().isCurrVideoOpen);
		assertTrue(ShadowZaldaViaSipJNI.texts.get(ShadowZaldaViaSipJNI.texts.size() - 1).contains("\\\"value\\\":2"));
		av.stopVideo();
		assertFalse(av.getAVCallInfo().isCurrVideoOpen);

		av.setCamera(0);
		// setCamera reaches the peer connection's camera field, and the high quality preset sets
		// the capture width to 1280.
		assertEquals(0, ZaldaViaJNIImpl.getInnerInstance().getCallInfo().peerConnectionClient.camera);
		av.setVideoQuality(VideoQuality.VIDEO_QUALITY_HIGH);
		assertEquals(1280, ZaldaViaJNIImpl.getInnerInstance().getCallInfo().viedeoCaptureWidth);

		List<Integer> stats = new CopyOnWriteArrayList<>();
		// Statistics are collected every 100 ms. Two reports prove that collection repeats, and
		// the first report is empty because no media flows in the test.
		ZaldaViaJNI.getInstance().getStatisticalData(true, reports -> stats.add(reports.length), 100);
		assertTrue(AndroidHost.await(() -> stats.size() >= 2, 5000));
		assertEquals(0, (int) stats.get(0)); // no media, no reports
		// Passing false with a null callback stops the collection before hangup.
		ZaldaViaJNI.getInstance().getStatisticalData(false, null, 100);
		av.hangup();
		assertTrue(state("5/3000"));
	}

	@Test
	public void keepsCallLogsAndRingSettings() throws Exception {
		talkTo(false);
		av.hangup();
		// Uses ended rather than state so the next talkTo does not dial while the first call is
		// still finishing.
		assertTrue(ended("5/3000"));
		states.clear();
		talkTo(false);
		av.hangup();
		assertTrue(AndroidHost.await(() -> av.getAllCallLogs().size() == 2, 10000));
		// get(0) gives the log deleted by id, leaving one.
		assertTrue(av.delCallLogById(av.getAllCallLogs().get(0).id));
		assertEquals(1, av.getAllCallLogs().size());
		// Passing the account in upper case still matches and deletes its logs.
		assertTrue(av.delCallLogByAccount(peer.toUpperCase()));
		assertTrue(av.getAllCallLogs().isEmpty());
		assertTrue(av.delAllCallLog());

		assertTrue(av.setInCallRing("ring.mp3"));
		assertEquals("ring.mp3", av.getInCallRing());
		// The .aac ring is refused, while .mp3 and an upper-case .OGG are accepted.
		assertFalse(av.setOutCallRing("ring.aac"));
		assertTrue(av.setOutCallRing("back.OGG"));
		assertEquals("back.OGG", av.getOutCallRing());
	}
}
