/*
 * Tests the multi-voice meeting module. Before each test a new host account logs in, with
 * RKCloudMeeting.init as login's extra step and invites::addAll as its invitation listener. State
 * callbacks are recorded as "state/reason", "account state" and "synced" strings that tests await
 * in order. After each test any open meeting is hung up and awaited before the module is
 * uninitialised, and the tests switch accounts mid-test by uninitialising both modules and calling
 * start again.
 */
package com.calvodor.multiVoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodor.SdkTest;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingRequestCallBack;
import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;
import com.calvodor.multiVoice.util.AESUtils;
import com.calvodor.sdkbase.RKCloud;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.AndroidHost;

public class MeetingTest extends SdkTest {
	private String me;
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<RKCloudMeetingInvitedInfoBean> invites = new CopyOnWriteArrayList<>();
	private final RKCloudMeetingStateCallBack callBack = new RKCloudMeetingStateCallBack() {
		@Override
		public void onCallStateCallback(int state, int stateReason) {
			events.add(state + "/" + stateReason);
		}

		@Override
		public void onConfMemberStateChangeCallBack(String account, int state) {
			events.add(account + " " + state);
		}

		@Override
		public void onConfStateSYNCallBack() {
			events.add("synced");
		}
	};

	@Before
	public void startMeetings() {
		start(newAccount("host"));
	}

	/** Logs the account in and starts the meeting module for it, as the app does. */
	private void start(String account) {
		me = account;
		// The login must succeed (0) with meeting init included, and push must connect, before a
		// test begins.
		assertEquals(0, login(me, "pw", () -> RKCloudMeeting.init(invites::addAll)));
		assertTrue(AndroidHost.await(() -> server.isPushConnected(me), 10000));
	}

	/** As the app leaves a meeting before it logs out. */
	@After
	public void stopMeetings() {
		// Hangs up only while a meeting is open, and waits for its info to clear before unInit.
		// The wait's result is ignored.
		if (meetings().getMeetingInfo() != null) {
			meetings().hangup();
			AndroidHost.await(() -> meetings().getMeetingInfo() == null, 10000);
		}
		RKCloudMeeting.unInit();
	}

	private boolean event(String event) {
		return AndroidHost.await(() -> events.contains(event), 10000);
	}

	private RKCloudMeetingManager meetings() {
		return RKCloudMeetingManager.getInstance();
	}

	/** The answer of a request: 0 for onSuccess, else onFailed's code. */
	private int request(java.util.function.Consumer<RKCloudMeetingRequestCallBack> request) {
		// The -1 start lets the wait tell no answer from an answer. request returns -1 when
		// nothing came within 10 s, and 0 for onSuccess.
		AtomicInteger answer = new AtomicInteger(-1);
		request.accept(new RKCloudMeetingRequestCallBack() {
			@Override
			public void onSuccess(Object result) {
				answer.set(0);
			}

			@Override
			public void onFailed(int errorCode) {
				answer.set(errorCode);
			}
		});
		AndroidHost.await(() -> answer.get() >= 0, 10000);
		return answer.get();
	}

	@Test
	public void dialsIntoAMeeting() {
		meetings().dial("standup", callBack);
		assertTrue(event("3/4000"));
		// The first state after dial is pinned as 2/4000, before 3/4000.
		assertEquals("2/4000", events.get(0));
		// The own account is reported with member state 1 once in.
		assertTrue(event(me + " 1"));
		assertEquals(3, meetings().getMeetingInfo().getCallState());
	}

	@Test
	public void theInviteeJoinsFromTheInvitation() throws Exception {
		String bob = newAccount("bob");
		String carol = newAccount("carol");
		String host = me;
		meetings().dial("planning", callBack);
		assertTrue(event("3/4000"));
		assertEquals(0, request(answer -> meetings().inviteAttendees(Arrays.asList(bob), "agenda", answer)));
		// After hangup the state 4/0 is awaited, then both modules are uninitialised so bob can
		// log in within the same test.
		meetings().hangup();
		assertTrue(event("4/0"));
		RKCloudMeeting.unInit();
		RKCloud.unInit();

		events.clear();
		start(bob);
		// The invitation reaches bob after his login, and exactly one is expected.
		assertTrue(AndroidHost.await(() -> invites.size() == 1, 10000));
		RKCloudMeetingInvitedInfoBean invite = invites.get(0);
		assertEquals(host, invite.getInvitorAccount());
		assertEquals("agenda", invite.getExtension());
		meetings().joinMeeting(invite, callBack);
		assertTrue(event("3/4000"));
		// Joining from an invitation starts with state 5 rather than the 2 seen when dialing.
		assertEquals("5/4000", events.get(0));
		assertEquals("agenda", meetings().getMeetingInfo().getExtension());

		assertEquals(0, request(answer -> meetings().inviteAttendees(Arrays.asList(carol), "", answer)));
		List<JSONObject> queued = server.queued(carol);
		// The newest item queued for carol holds a meetingid. Decrypted with AESUtils, it is JSON
		// whose "room" is the name the host dialed, so the room survives bob's own invitation.
		String meetingId = new JSONObject(queued.get(queued.size() - 1).getString("msg")).getString("meetingid");
		assertEquals("planning", new JSONObject(AESUtils.aesDecrypt(meetingId)).getString("room"));
	}

	@Test
	public void mutesAndUnmutesAndKeepsTheMembers() throws Exception {
		meetings().dial("review", callBack);
		// The attendee list is read only after the sync callback.
		assertTrue(event("synced"));
		assertTrue(meetings().getAttendeeInfos().containsKey(me));
		meetings().mute(true);
		// Muting reports the own member state 4, and unmuting reports 3.
		assertTrue(event(me + " 4"));
		assertTrue(meetings().getAttendeeInfos().get(me).isMute());
		meetings().mute(false);
		assertTrue(event(me + " 3"));
		assertFalse(meetings().getAttendeeInfos().get(me).isMute());
		// After 1100 ms of host time the progress time must be at least 1.
		AndroidHost.run(1100);
		assertTrue(meetings().getMeetingProgressTime() >= 1);
	}

	@Test
	public void hangupEndsTheMeeting() {
		meetings().dial("retro", callBack);
		assertTrue(event("3/4000"));
		meetings().hangup();
		assertTrue(event("4/0"));
		assertNull(meetings().getMeetingInfo());
		// Hanging up clears the meeting info and resets the progress time to 0.
		assertEquals(0, meetings().getMeetingProgressTime());
	}

	@Test
	public void refusesWhatCannotBeDone() {
		// Inviting while in no meeting fails with 4001.
		assertEquals(4001, request(answer -> meetings().inviteAttendees(Arrays.asList("x"), "", answer)));
		RKCloudMeetingInvitedInfoBean forged = RKCloudMeetingInvitedInfoBean.parseJson(
				"{\"meetingid\":\"not-a-meeting\",\"srcname\":\"x\",\"extension\":\"\"}");
		// An invitation whose meetingid did not come from the server ends with state 4 and reason
		// 3.
		meetings().joinMeeting(forged, callBack);
		assertTrue(event("4/3"));
		meetings().dial("busy", callBack);
		assertTrue(event("3/4000"));
		meetings().dial("other", callBack);
		// Dialing a second meeting is refused with 4/9, and the first meeting stays open;
		// stopMeetings hangs it up afterwards.
		assertTrue(event("4/9"));
		assertNotNull(meetings().getMeetingInfo());
	}
}
