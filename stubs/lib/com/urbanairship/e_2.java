package com.urbanairship;

import android.util.Log;

/**
 * Stand-in for the Urban Airship SDK (obfuscated build): e_2 is its logger, c(String) logs at
 * info level.
 */
public final class e_2 {
	private e_2() {
	}

	public static void c(String message) {
		Log.i("UALib", message);
	}
}
