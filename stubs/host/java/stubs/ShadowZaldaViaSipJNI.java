package stubs;

import com.zaldavia.sipjni.ZaldaViaSipJNI;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native call engine (librongkejni) behind ZaldaViaSipJNI, as a Robolectric
 * shadow: there is no library to load, and no media. It answers register, dial, answer, hangup
 * and send-text for this device as the engine would, reporting each to the StatusListener from
 * its own thread: 0 {"regid","state"}, 1 {"callNo","state"} (1 outgoing, 4 answered, 0 free).
 * What the other device's engine would report (a ring-in with its SDP, its answer, its hangup,
 * its messages) the tests and the example deliver with {@link #report}. A dial to a conference
 * room (MeetingEndpoints.CONFERENCE_PREFIX) is answered by the conference, which reports its
 * members' joins and "CNF MUTE|UNMUTE uid" commands as event 4 {"info":"CNF MEMBER room uid account state"}.
 */
@Implements(ZaldaViaSipJNI.class)
public class ShadowZaldaViaSipJNI {
	private static final ScheduledExecutorService engine = Executors.newSingleThreadScheduledExecutor();
	private static final AtomicInteger numbers = new AtomicInteger(100);
	private static volatile ZaldaViaSipJNI.StatusListener listener;

	/** What this device asked of the engine, for the device the tests play. */
	public static final List<String> dialed = new CopyOnWriteArrayList<>();
	public static final List<String> texts = new CopyOnWriteArrayList<>();
	public static volatile int lastCallNo = -1;
	/** set by rk_set_callerid: who this device is */
	private static volatile String callerUid;
	private static volatile String callerName;
	private static final Map<Integer, String> roomOfCall = new ConcurrentHashMap<>();

	@Implementation
	protected void __constructor__() {
	}

	/** Tells this device's SDK what its engine saw, a moment later, from the engine's thread. */
	public static void report(int event, String json) {
		engine.schedule(() -> {
			ZaldaViaSipJNI.StatusListener current = listener;
			if (current != null) {
				current.onEvent(event, json);
			}
		}, 20, TimeUnit.MILLISECONDS);
	}

	/** Another device calls in: a ring-in event with its SDP; returns the new call number. */
	public static int ringIn(String sdp) {
		int callNo = numbers.incrementAndGet();
		report(1, ApiServer.json("callNo", callNo, "state", 2, "info", sdp).toString());
		return callNo;
	}

	@Implementation
	protected int rk_initialize(ZaldaViaSipJNI.StatusListener statusListener) {
		listener = statusListener;
		return 0;
	}

	@Implementation
	protected int rk_uninitialize() {
		listener = null;
		return 0;
	}

	/** The relay accepts every registration that names an account and a server. */
	@Implementation
	protected int rk_register(String account, String password, int keepalive, String host, int port, int rtp, int dtmf) {
		int regId = numbers.incrementAndGet();
		int state = account == null || account.isEmpty() || host == null || host.isEmpty() ? 1 : 0;
		report(0, ApiServer.json("regid", regId, "state", state).toString());
		return regId;
	}

	@Implementation
	protected int rk_unregister(int regId) {
		return 0;
	}

	@Implementation
	protected int rk_dial(String dest, String server, String sdp, int timeout) {
		int callNo = numbers.incrementAndGet();
		lastCallNo = callNo;
		dialed.add(dest + " " + server + " " + sdp);
		report(1, ApiServer.json("callNo", callNo, "state", 1).toString());
		Map<String, String[]> room = MeetingEndpoints.rooms.get(dest);
		if (room != null) { // the conference answers and announces the new member
			roomOfCall.put(callNo, dest);
			room.put(callerUid, new String[] { callerName, "3" });
			report(1, ApiServer.json("callNo", callNo, "state", 4).toString());
			member(dest, callerUid, 1);
		}
		return callNo;
	}

	@Implementation
	protected int rk_answer(int callNo, String progress, int accept) {
		report(1, ApiServer.json("callNo", callNo, "state", 4).toString());
		return 0;
	}

	@Implementation
	protected int rk_hangup(int callNo) {
		String roomId = roomOfCall.remove(callNo);
		if (roomId != null) {
			MeetingEndpoints.rooms.get(roomId).remove(callerUid);
		}
		report(1, ApiServer.json("callNo", callNo, "state", 0).toString());
		return 0;
	}

	@Implementation
	protected int rk_send_text(int callNo, String called, String server, String text) {
		texts.add(text);
		String roomId = roomOfCall.get(callNo);
		String[] command = text.split(" ");
		if (roomId != null && command.length == 3 && "CNF".equals(command[0])) {
			String[] member = MeetingEndpoints.rooms.get(roomId).get(command[2]);
			if (member != null && ("MUTE".equals(command[1]) || "UNMUTE".equals(command[1]))) {
				member[1] = "MUTE".equals(command[1]) ? "4" : "3";
				member(roomId, command[2], Integer.parseInt(member[1]));
			}
		}
		return 0;
	}

	@Implementation
	protected int rk_set_callerid(String uid, String name) {
		callerUid = uid;
		callerName = name;
		return 0;
	}

	/** The conference's notice of a member's state: 1 joined, 3 unmuted, 4 muted. */
	private static void member(String roomId, String uid, int state) {
		String account = MeetingEndpoints.rooms.get(roomId).get(uid)[0];
		report(4, ApiServer.json("info", "CNF MEMBER " + roomId + " " + uid + " " + account + " " + state).toString());
	}
}
