package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler library: the app's subclass receives pushes,
 * delivered by NotificationsManager.deliver.
 */
public class NotificationsHandler {
	public void onReceive(Context context, Bundle bundle) {
	}
}
