package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver (obfuscated name "h"; the library is
 * archived and needs Google Play services): it only carries the context that jobs run in.
 */
public class h {

	final Context context;

	public h(Context context) {
		this.context = context.getApplicationContext();
	}
}
