package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (core): initialising it keeps the application context. Nothing
 * is sent anywhere.
 */
public final class FacebookSdk {
	private static Context applicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		if (applicationContext == null) {
			applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}
}
