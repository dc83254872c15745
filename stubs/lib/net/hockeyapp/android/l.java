package net.hockeyapp.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Stand-in for HockeyApp's crash manager (obfuscated build: a(Activity, String) registers the
 * app). There is no HockeyApp server here: a registered app's uncaught exceptions are written to
 * files/hockeyapp/*.stacktrace before the previous handler runs.
 */
public final class l {
	private static String appIdentifier;
	private static Context appContext;
	private static boolean handlerInstalled;

	private l() {
	}

	public static synchronized void a(Activity activity, String appId) {
		if (appId == null || !appId.matches("[0-9a-fA-F]{32}")) {
			throw new IllegalArgumentException("App ID must be 32 hexadecimal characters");
		}
		appIdentifier = appId;
		appContext = activity.getApplicationContext();
		if (handlerInstalled) {
			return;
		}
		handlerInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				save(appContext, thread, error);
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
		Log.i("HockeyApp", "crash manager registered for " + appId);
	}

	private static void save(Context context, Thread thread, Throwable error) {
		try {
			File dir = new File(context.getFilesDir(), "hockeyapp");
			dir.mkdirs();
			PrintStream out = new PrintStream(new FileOutputStream(new File(dir, System.currentTimeMillis() + ".stacktrace")));
			try {
				out.println("App: " + appIdentifier);
				out.println("Thread: " + thread.getName());
				error.printStackTrace(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// a crash report that cannot be written is lost
		}
	}
}
