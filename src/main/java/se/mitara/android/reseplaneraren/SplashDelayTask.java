package se.mitara.android.reseplaneraren;

import android.os.AsyncTask;

/**
 * Shows the splash for a short while, then opens the main screen. A tap on the splash cancels it.
 */
class SplashDelayTask extends AsyncTask<Void, Void, Void> {

	static final long SPLASH_DELAY_MS = 2000;

	final SplashActivity activity;

	SplashDelayTask(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Thread.sleep(SPLASH_DELAY_MS);
		} catch (InterruptedException e) {
			// Cancelled by a tap.
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		activity.openMainActivity();
	}
}
