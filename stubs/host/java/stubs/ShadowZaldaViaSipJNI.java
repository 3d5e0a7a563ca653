package stubs;

import com.zaldavia.sipjni.ZaldaViaSipJNI;

import java.util.List;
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
 * its messages) the tests and the example deliver with {@link #report}.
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
		return callNo;
	}

	@Implementation
	protected int rk_answer(int callNo, String progress, int accept) {
		report(1, ApiServer.json("callNo", callNo, "state", 4).toString());
		return 0;
	}

	@Implementation
	protected int rk_hangup(int callNo) {
		report(1, ApiServer.json("callNo", callNo, "state", 0).toString());
		return 0;
	}

	@Implementation
	protected int rk_send_text(int callNo, String called, String server, String text) {
		texts.add(text);
		return 0;
	}

	@Implementation
	protected int rk_set_callerid(String uid, String name) {
		return 0;
	}
}
