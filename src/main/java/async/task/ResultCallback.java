package async.task;

import android.content.Context;

/**
 * Receives, on the UI thread, the result of a BackgroundWork or the error it failed with.
 */
public interface ResultCallback<T> {
	void onResult(Context context, T result);

	void onError(Context context, Exception exception);
}
