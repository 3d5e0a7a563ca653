/*
 * Runs tasks in order on one thread with its own Looper. requestStart blocks until the Handler
 * exists. requestStop queues a quit behind the tasks already posted. execute runs inline when
 * already on this thread.
 */
package com.calvodor.foundation.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A thread with a looper that runs the tasks given to it in order. execute runs a task at once
 * when called on this thread, so a task may wait for another it hands on.
 */
public class LooperExecutor extends Thread {
	private final Object looperStarted = new Object();
	private Handler handler;
	private volatile boolean running = false;

	@Override
	public void run() {
		Looper.prepare();
		// The Handler is created and published under the same lock requestStart waits on, so the
		// waiter sees it set.
		synchronized (looperStarted) {
			handler = new Handler();
			looperStarted.notifyAll();
		}
		Looper.loop();
	}

	/** Starts the thread and returns when it can take tasks. */
	public synchronized void requestStart() {
		if (running) {
			return;
		}
		running = true;
		start();
		synchronized (looperStarted) {
			// The loop re-checks after every wake-up, since wait() can return before notifyAll has
			// run.
			while (handler == null) {
				try {
					looperStarted.wait();
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** Ends the thread after the tasks already given; later ones are dropped. */
	public synchronized void requestStop() {
		if (!running) {
			return;
		}
		running = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Quits the Looper only when this task is reached, so tasks posted earlier still
				// run.
				Looper.myLooper().quit();
			}
		});
	}

	public void execute(Runnable runnable) {
		// Running inline here keeps a task from deadlocking on one it hands on and then waits for.
		if (Thread.currentThread() == this) {
			runnable.run();
		} else {
			asyExecute(runnable);
		}
	}

	public void asyExecute(Runnable runnable) {
		// Tasks arriving before requestStart or after requestStop are dropped without notice.
		if (running) {
			handler.post(runnable);
		}
	}
}
