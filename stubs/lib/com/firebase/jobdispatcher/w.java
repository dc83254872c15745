package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase JobDispatcher's JobService (obfuscated name "w"): a Service that runs the
 * jobs the stand-in FirebaseJobDispatcher hands it.
 */
public abstract class w extends Service {

	/** Returns true if work goes on in the background after the call. */
	public abstract boolean onStartJob(u job);

	/** Returns true if the job should be retried. */
	public abstract boolean onStopJob(u job);

	/**
	 * Tells the dispatcher that the job's work is done. The stand-in then destroys the service, as
	 * the real dispatcher unbinds it. It does not reschedule.
	 */
	public final void jobFinished(u job, boolean needsReschedule) {
		onDestroy();
	}

	void attach(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
