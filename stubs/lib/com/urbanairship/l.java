package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Urban Airship SDK (obfuscated build): l is the airship, a(Application) its
 * take-off. There is no Urban Airship server here: take-off gives this install its push id
 * (APID), made once and kept.
 */
public final class l {
	private static Application application;
	private static String apid;

	private l() {
	}

	public static synchronized void a(Application app) {
		if (application == app) {
			return;
		}
		application = app;
		SharedPreferences prefs = app.getSharedPreferences("urbanairship_stand_in", Context.MODE_PRIVATE);
		apid = prefs.getString("apid", null);
		if (apid == null) {
			apid = UUID.randomUUID().toString();
			prefs.edit().putString("apid", apid).commit();
		}
	}

	/** This install's APID; take-off must have happened. */
	public static synchronized String apid() {
		if (application == null) {
			throw new IllegalStateException("Take off must be called before shared()");
		}
		return apid;
	}
}
