package com.urbanairship.push;

/**
 * Stand-in for the Urban Airship SDK (obfuscated build): e_2 is the push manager. b() turns push
 * on, a() turns it off, i() gives the shared manager and its c() this install's APID.
 */
public final class e_2 {
	private static final e_2 shared = new e_2();
	private static boolean enabled;

	private e_2() {
	}

	public static synchronized void b() {
		com.urbanairship.l.apid();
		enabled = true;
	}

	public static synchronized void a() {
		enabled = false;
	}

	public static e_2 i() {
		return shared;
	}

	public String c() {
		return com.urbanairship.l.apid();
	}
}
