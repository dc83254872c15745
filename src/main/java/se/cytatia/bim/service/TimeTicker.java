package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This is a simple class that imitates handleMessage (with delay) in Handler
 * for UI thread...
 * 
 */

public class TimeTicker {

	private static final boolean DEBUG = false;
	private static TimeTicker mInstance = null;
	private static String TAG = "TimeTicker";
	private ArrayList<OnTimerService> tfList = new ArrayList<OnTimerService>();
	ScheduledThreadPoolExecutor exec = null;

	private TimeTicker(Context c) {
	}

	/**
	 * The context is not kept. The first call creates the one shared instance, and later calls
	 * return it whatever context they pass.
	 */
	public static TimeTicker getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TimeTicker(context);
		}
		return mInstance;
	}

	public synchronized void register(OnTimerService listener) {
		// Add to list
		try {
			tfList.add(listener);
		} catch (ClassCastException e) {
			throw new ClassCastException(listener.toString()
					+ " must implement tf");
		}
		// If we have at least one receiver then register a timer...
		if (exec == null) {
			// One thread delivers ticks to all listeners, off the UI thread. The first tick fires
			// at once, then every 1000 ms.
			exec = new ScheduledThreadPoolExecutor(1);
			exec.scheduleAtFixedRate(new TimerTickTask(), 0, 1000,
					TimeUnit.MILLISECONDS); // no initial delay and one second
											// period
		}
	}

	public synchronized void remove(OnTimerService s) {
		int idx = tfList.indexOf(s);
		if (idx >= 0) {
			tfList.remove(idx);
		}
		// If our list is empty => stop timer...
		if (tfList != null && tfList.size() == 0) {
			if (exec != null) {
				exec.shutdown();
			}
			exec = null;
		}
	}

	/**
	 * TimerTask that simulates handleMessage of Handler
	 * 
	 */

	private class TimerTickTask extends TimerTask {
		@Override
		public void run() {
			// Each listener gets its own currentTimeMillis reading, taken as it is called.
			ArrayList<OnTimerService> snapshot;
			synchronized (TimeTicker.this) {
				snapshot = new ArrayList<OnTimerService>(tfList);
			}
			for (int i = 0; i < snapshot.size(); i++) {
				snapshot.get(i).onSecondTick(System.currentTimeMillis());
			}
		}
	}
}
