package com.pelrelix.utility;

import android.os.Handler;

public class Timer {
	private long delay;
	private IScheduleTask task;
	private Handler				handler;
	private volatile boolean started = false;
	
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
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							task.onTick();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// The next tick is posted only after this one finishes, so ticks never
						// overlap. The interval is the delay plus the tick's run time.
						if (started) {
							handler.postDelayed(updateRunnable, delay);
						}
					}
				});
				thread.start();
			}
		}
	};
	
	public void start() {
		started = true;
		// The first tick comes after one full delay, not at once.
		handler.postDelayed(updateTimerThread, delay);
	}
	
	public void stop() {
		started = false;
		handler.removeCallbacks(updateTimerThread);
	}
	
	public boolean isStarted() {
		return started;
	}
}
