package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Stand-in for Azure Notification Hubs. There is no hub server here: register keeps this
 * device's registration (handle and tags) in the app's preferences, as the hub would on its side.
 * Pushes reach the app through com.microsoft.windowsazure.notifications.NotificationsManager.
 */
public class NotificationHub {
	private final SharedPreferences store;

	/** Like the library, the connection string must name an endpoint and a shared access key. */
	public NotificationHub(String notificationHubPath, String connectionString, Context context) {
		if (TextUtils.isEmpty(notificationHubPath)) {
			throw new IllegalArgumentException("notificationHubPath");
		}
		if (connectionString == null || !connectionString.contains("Endpoint=")
				|| !connectionString.contains("SharedAccessKeyName=") || !connectionString.contains("SharedAccessKey=")) {
			throw new IllegalArgumentException("Invalid connection string");
		}
		this.store = context.getSharedPreferences("notification_hub_stand_in_" + notificationHubPath, Context.MODE_PRIVATE);
	}

	public Registration register(String pnsHandle, String... tags) throws Exception {
		if (TextUtils.isEmpty(pnsHandle)) {
			throw new IllegalArgumentException("pnsHandle");
		}
		String id = store.getString("registrationId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		store.edit().putString("registrationId", id).putString("pnsHandle", pnsHandle)
				.putString("tags", tags == null ? "" : TextUtils.join(",", tags)).commit();
		return new Registration(tags);
	}

	/** Stand-in only: this device's registration with the hub, or null. */
	public Registration getRegistration() {
		String id = store.getString("registrationId", null);
		if (id == null) {
			return null;
		}
		String tags = store.getString("tags", "");
		return new Registration(tags.isEmpty() ? new String[0] : tags.split(","));
	}
}
