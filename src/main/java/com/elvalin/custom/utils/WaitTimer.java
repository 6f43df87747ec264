/*
 * Calls the subclass's onWaitTimeout every msec milliseconds on one background thread until cancel
 * or the next startTimer, which first shuts down the running schedule.
 */
package com.elvalin.custom.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class WaitTimer {
	private ScheduledExecutorService mTimerService = null;
	
	public void startTimer(int msec) {
		if (mTimerService != null) {
			mTimerService.shutdownNow();
			mTimerService = null;
		} 
		
		// A zero or negative delay fires once at once on the caller's thread and schedules
		// nothing.
		if (msec <= 0) {
			onWaitTimeout();
			return;
		} 
		
		if (mTimerService == null) {
			mTimerService = Executors.newScheduledThreadPool(1);
			mTimerService.scheduleAtFixedRate(new TimerServer(), msec, msec, TimeUnit.MILLISECONDS);
		}
	}
	
	public void cancel() {
		if (mTimerService != null) {
			mTimerService.shutdownNow();
			mTimerService = null;
		}
	}

	class TimerServer implements Runnable {
		@Override
		public void run() {
			// Catching here keeps the schedule alive, since a periodic task that throws gets no
			// further runs.
			try {
				onWaitTimeout();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public abstract void onWaitTimeout();
	
}
