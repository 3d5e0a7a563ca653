package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.calvodor.android.lps.RKPushNotifyService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the Android system's part for the SDK under Robolectric, for the tests and the example:
 * the main looper runs while they wait, its clock keeping up with real time so that delayed
 * messages and due alarms come when they would on a device, and the intents the push code starts for
 * RKPushNotifyService reach that service, in order. Binding RKPushService is Robolectric's own
 * (robolectric.bindRealServices, set in the build).
 */
public class AndroidHost {
	private static ServiceController<RKPushNotifyService> notifyService;
	private static Application notifyServiceApp;
	private static long lastRun;

	/** A device with its external storage mounted, where the SDK keeps its files, and its alarms firing. */
	public static void boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlarmManager.setAutoSchedule(true); // due alarms go to the main looper
	}

	/** Runs the host until the condition holds; false when it did not within the time. */
	public static boolean await(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			runOnce();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Runs the host for a while, for things that should not happen. */
	public static void run(long millis) {
		await(() -> false, millis);
	}

	private static void runOnce() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastRun > 0 ? now - lastRun : 0));
		lastRun = now;
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() != null
					&& RKPushNotifyService.class.getName().equals(intent.getComponent().getClassName())) {
				if (notifyServiceApp != app) { // one service per test's application, as one per process
					notifyService = Robolectric.buildService(RKPushNotifyService.class).create();
					notifyServiceApp = app;
				}
				notifyService.withIntent(intent).startCommand(0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
