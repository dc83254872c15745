package com.firebase.jobdispatcher;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (the real library is archived, was
 * only on jcenter and needs Google Play services). Scheduling a job creates its service in the
 * driver's context and runs the service's onStartJob with the job's extras on the main thread,
 * right away (the execution window is not waited for).
 */
public class FirebaseJobDispatcher {

	private final h driver;

	public FirebaseJobDispatcher(h driver) {
		this.driver = driver;
	}

	/** newJobBuilder */
	public p.Builder a() {
		return new p.Builder();
	}

	/** schedule; 0 = scheduled */
	public int a(final p job) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					w service = job.service.newInstance();
					service.attach(driver.context);
					service.onCreate();
					service.onStartJob(new u(job.extras != null ? job.extras : new Bundle()));
				} catch (InstantiationException | IllegalAccessException e) {
					throw new IllegalStateException("Cannot create job service " + job.service, e);
				}
			}
		});
		return 0;
	}
}
