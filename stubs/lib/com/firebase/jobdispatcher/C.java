package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Trigger (obfuscated name "C"): an execution window in
 * seconds. The stand-in dispatcher runs a job at once, whatever the window.
 */
public class C {

	private C() {
	}

	/** Trigger.executionWindow(windowStart, windowEnd). */
	public static C a(int windowStart, int windowEnd) {
		return new C();
	}
}
