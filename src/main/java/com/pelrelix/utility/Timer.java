package com.pelrelix.utility;

import android.os.Handler;

public class Timer {
	private long delay;
	private IScheduleTask task;
	private Handler				handler;
	private volatile boolean started = false;
	private boolean ticking = false;
	
	public Timer(long delay, IScheduleTask task) {
		this.delay = delay;
		this.task = task;
		// The Handler binds to the constructing thread's Looper, so a Timer must be created on a
		// thread that has one.
		handler = new Handler();
	}
	
	// Runs the task on a background thread, then schedules itself again after the delay
	private final Runnable  updateTimerThread = new Runnable() {
		public void run() {
			if (task != null) {
				final Runnable updateRunnable = this;
				ticking = true;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							task.onTick();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// The next tick is posted only after this one finishes, so ticks never
						// overlap. The interval is the delay plus the tick's run time. Checked under
						// the lock, so no tick is posted after stop() and a start() meanwhile
						// leaves this one chain.
						synchronized (Timer.this) {
							ticking = false;
							if (started) {
								handler.postDelayed(updateRunnable, delay);
							}
						}
					}
				});
				thread.start();
			}
		}
	};
	
	public synchronized void start() {
		started = true;
		// The first tick comes after one full delay, not at once. While a tick still runs, it
		// posts the next one itself.
		if (!ticking) {
			handler.postDelayed(updateTimerThread, delay);
		}
	}
	
	public synchronized void stop() {
		started = false;
		handler.removeCallbacks(updateTimerThread);
	}
	
	public boolean isStarted() {
		return started;
	}
}
