package async.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs a BackgroundWork on the background thread pool and hands its result, or the exception it
 * threw, to a ResultCallback on the UI thread.
 */
public final class TaskRunner {

	private TaskRunner() {
	}

	public static <T> void run(final Context context, final BackgroundWork<T> work, final ResultCallback<T> callback) {
		final Handler uiThread = new Handler(Looper.getMainLooper());
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = work.doWork();
					uiThread.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(context, result);
						}
					});
				} catch (final Exception e) {
					uiThread.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(context, e);
						}
					});
				}
			}
		});
	}
}
