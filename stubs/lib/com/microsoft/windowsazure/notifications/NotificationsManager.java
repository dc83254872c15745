package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler library: handleNotifications keeps the app's
 * handler class; deliver(Context, Bundle) is how the phone (stubs/host) hands a push message to a
 * new instance of it, as GCM would.
 */
public final class NotificationsManager {
	private static Class<? extends NotificationsHandler> handlerClass;

	private NotificationsManager() {
	}

	public static synchronized void handleNotifications(Context context, String gcmSenderId,
			Class<? extends NotificationsHandler> notificationsHandlerClass) {
		if (notificationsHandlerClass == null) {
			throw new IllegalArgumentException("notificationsHandlerClass");
		}
		handlerClass = notificationsHandlerClass;
	}

	/**
	 * Stand-in only: delivers a push to a new instance of the kept handler class. Returns false
	 * (the push is dropped) when the app handles no notifications.
	 */
	public static boolean deliver(Context context, Bundle bundle) {
		Class<? extends NotificationsHandler> kept;
		synchronized (NotificationsManager.class) {
			kept = handlerClass;
		}
		if (kept == null) {
			return false;
		}
		NotificationsHandler handler;
		try {
			handler = kept.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot make the notifications handler " + kept.getName(), e);
		}
		handler.onReceive(context, bundle);
		return true;
	}
}
