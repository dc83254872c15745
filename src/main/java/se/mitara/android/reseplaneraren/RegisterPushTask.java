package se.mitara.android.reseplaneraren;

import android.os.AsyncTask;

/**
 * Registers the device with the notification hub: the GCM handle, tagged with the device's
 * registration id (the id that the subscription requests send as "dev"), so that the server's
 * pushes for this device's subscriptions reach it.
 */
class RegisterPushTask extends AsyncTask<Void, Void, Void> {

	final ReseplanerarenApplication application;

	RegisterPushTask(ReseplanerarenApplication application) {
		this.application = application;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			String handle = application.gcm.register(application.senderId);
			application.notificationHub.register(handle, ReseplanerarenApplication.getRegistrationId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
