package se.cytatia.bim.service;

import android.content.Context;

/**
 * Keeps the services that the ticket part binds. Nothing binds a service, so there is nothing to
 * unbind.
 */
public class ServiceHandler {

	private static ServiceHandler sInstance;

	public static synchronized ServiceHandler getInstance() {
		if (sInstance == null) {
			sInstance = new ServiceHandler();
		}
		return sInstance;
	}

	public void unBindServices(Context context) {
	}
}
