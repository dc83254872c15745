package se.mitara.android.reseplaneraren;

import android.webkit.ValueCallback;

/**
 * Told when WebActivity's removal of all cookies has finished; nothing waits for it.
 */
class WebResultCallback implements ValueCallback<Boolean> {
	final WebActivity activity;

	WebResultCallback(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceiveValue(Boolean removed) {
	}
}
