package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK app events: app activations are logged and kept in this process
 * (there is no Facebook server here); the SDK must have been initialised.
 */
public final class AppEventsLogger {
	private static final List<String> activations = new ArrayList<String>();

	private AppEventsLogger() {
	}

	/** Like the library, this needs FacebookSdk.sdkInitialize first. */
	public static synchronized void activateApp(Context context, String applicationId) {
		if (!FacebookSdk.isInitialized()) {
			throw new IllegalStateException("The SDK has not been initialized, make sure to call FacebookSdk.sdkInitialize() first.");
		}
		if (applicationId == null || applicationId.isEmpty()) {
			throw new IllegalArgumentException("applicationId");
		}
		activations.add(applicationId);
		Log.i("AppEventsLogger", "activateApp " + applicationId);
	}
}
