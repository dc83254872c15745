package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters (obfuscated name "u"): the job handed to
 * JobService.onStartJob, with its extras.
 */
public class u {

	private final Bundle extras;

	u(Bundle extras) {
		this.extras = extras;
	}

	public Bundle getExtras() {
		return extras;
	}
}
