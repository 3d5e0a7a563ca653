/*
 * Runs self-rescheduling alarms keyed by action and MIME type: each key gets a dynamically
 * registered receiver, a cached broadcast PendingIntent and a TaskTime callback. When an alarm
 * fires, the receiver asks its TaskTime for the next delay and, if positive, schedules the same
 * key again, so a task repeats until it returns zero or less or is cancelled. Each instance
 * appends its own suffix from a static counter to every action, which keeps the filters of
 * different instances apart. All state is guarded by the instance lock.
 */
package com.calvodor.android.lps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

class ScheduleAlarmsManager {
	/**
	 * Returns the delay in milliseconds until the next run, given the fired intent; zero or less
	 * stops rescheduling.
	 */
	interface TaskTime {
		long time(Intent intent);
	}

	private final Map<String, PendingIntent> pendingCache = new HashMap<String, PendingIntent>();
	private final Map<String, TimerTaskBroadcastReceiver> reciverCache = new HashMap<String, TimerTaskBroadcastReceiver>();
	private final Map<TimerTaskBroadcastReceiver, TaskTime> taskCache = new HashMap<TimerTaskBroadcastReceiver, TaskTime>();
	private final Context context;
	private int id;
	private final String actionSuffix;

	private static int ACTION_SUFFIX_ID = 0;

	private static synchronized int nextActionSuffixId() {
		return ACTION_SUFFIX_ID++;
	}

	private int nextId() {
		return id++;
	}

	private class TimerTaskBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (ScheduleAlarmsManager.this) {
				TaskTime taskTime = taskCache.get(this);
				if (taskTime == null)
					return;
				long time = taskTime.time(intent);
				if (time > 0L) {
					String action = intent.getAction();
					// Strips this instance's suffix because scheduleAlarms appends it again; with
					// suffix _3, action ping_3 becomes ping.
					int index = action.lastIndexOf(actionSuffix);
					action = action.substring(0, index);
					scheduleAlarms(action, intent.getType(), taskTime, time);
				}
			}
		}
	}

	public ScheduleAlarmsManager(Context context) {
		this.context = context;
		actionSuffix = "_" + nextActionSuffixId();
	}

	public void scheduleAlarms(String action, final String type, TaskTime taskTime, long firstTime) {
		synchronized (this) {
			// Key joins the suffixed action and type: action ping, suffix _0 and type t give
			// ping_0_t.
			action += actionSuffix;
			final String key = action + "_" + type;

			TimerTaskBroadcastReceiver timerTaskBroadcastReciver = reciverCache.get(key);
			if (timerTaskBroadcastReciver == null) {
				timerTaskBroadcastReciver = new TimerTaskBroadcastReceiver();
				IntentFilter filter = new IntentFilter(action);
				try {
					filter.addDataType(type);
				} catch (IntentFilter.MalformedMimeTypeException e) {
					e.printStackTrace();
				}
				context.registerReceiver(timerTaskBroadcastReciver, filter);
				reciverCache.put(key, timerTaskBroadcastReciver);
			}
			// Replaces any earlier TaskTime for this key, so later runs use the newest callback.
			taskCache.put(timerTaskBroadcastReciver, taskTime);

			PendingIntent pendingIntent = pendingCache.get(key);
			if (pendingIntent == null) {
				final Intent intent = new Intent(action);
				intent.setPackage(context.getPackageName());
				// The id extra is set only when the key's PendingIntent is first created.
				intent.putExtra("id", nextId());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setType(type);
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

				pendingCache.put(key, pendingIntent);
			}
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancelling first replaces any pending alarm for the key rather than adding a second;
			// firstTime is a delay from now on the elapsed-realtime clock, which wakes the device,
			// with setExact from KitKat on.
			alarmManager.cancel(pendingIntent);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstTime,
						pendingIntent);
			}
			else
			{
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstTime,
						pendingIntent);
			}
		}
	}

	public void cancelAlarms(String action, String type) {
		synchronized (this) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			action += actionSuffix;
			final String key = action + "_" + type;
			PendingIntent pendingIntent = pendingCache.get(key);
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
			}
			// The cached PendingIntent is kept, so a later scheduleAlarms for this key reuses it.
			TimerTaskBroadcastReceiver reciver = reciverCache.remove(key);
			if (reciver != null) {
				context.unregisterReceiver(reciver);
				taskCache.remove(reciver);
			}
		}
	}

	public void clearAll() {
		synchronized (this) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for (PendingIntent pendingIntent : pendingCache.values()) {
				alarmManager.cancel(pendingIntent);
			}
			for (TimerTaskBroadcastReceiver reciver : reciverCache.values()) {
				context.unregisterReceiver(reciver);
			}
			reciverCache.clear();
			taskCache.clear();
			pendingCache.clear();
		}
	}
}
