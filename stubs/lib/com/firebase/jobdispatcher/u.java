package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters (obfuscated name "u"): the job handed to
 * JobService.onStartJob, with its extras.
 */
public class u {

	private final String tag;
	private final Bundle extras;

	u(String tag, Bundle extras) {
		this.tag = tag;
		this.extras = extras;
	}

	public String getTag() {
		return tag;
	}

	public Bundle getExtras() {
		return extras;
	}
}
