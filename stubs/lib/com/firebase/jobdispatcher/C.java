package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Trigger (obfuscated name "C"): an execution window in
 * seconds. The stand-in dispatcher runs a job at once, whatever the window.
 */
public class C {

	final int windowStart;
	final int windowEnd;

	private C(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}

	/** Trigger.executionWindow(windowStart, windowEnd). */
	public static C a(int windowStart, int windowEnd) {
		return new C(windowStart, windowEnd);
	}
}
