/*
 * Turns incoming push payloads into status-bar notifications that open MainActivity with the
 * message text. onReceive stores the context and reads the text from "message", or from "msg" if
 * that key is absent. showNotification posts only when push is enabled in AppSettings, and adds
 * sound and vibration according to the settings. Each notification gets a new id from a counter
 * shared across the process, so a new notification does not replace an earlier one.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.microsoft.windowsazure.notifications.NotificationsHandler;

import java.util.concurrent.atomic.AtomicInteger;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.MainActivity;
import se.cytatia.bim.R;

public class PushNotificationReceiver extends
        NotificationsHandler {

    /**
     * The counter starts at 0, so the first id is 1. AtomicInteger gives distinct ids even under
     * concurrent calls, but the count restarts with the process.
     */
    public static class NotificationIdGenerator {
        private static final AtomicInteger counter = new AtomicInteger(0);

        public static int nextId() {
            return counter.incrementAndGet();
        }
    }

    private Context context;

    @Override
    public void onReceive(Context context, Bundle bundle) {
        // The context is kept in a field because showNotification reads it, so it must be set
        // before that call.
        this.context = context;
        String message = bundle.getString("message");
        // "message" takes priority over "msg". A payload with neither key produces no
        // notification.
        if (message == null) {
            message = bundle.getString("msg");
        }
        if (message != null) {
            showNotification(message);
        }
    }

    private void showNotification(String message) {
        if (AppSettings.isPushEnabled()) {
            int notificationId = NotificationIdGenerator.nextId();
            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent();
            intent.setClass(context, MainActivity.class);
            intent.putExtra("message", message);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(intent);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(se.mitara.android.reseplaneraren.ble.R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setContentText(message);
            // The notification id doubles as the PendingIntent request code, so each notification
            // gets its own intent. FLAG_UPDATE_CURRENT would overwrite the extras of a matching
            // PendingIntent.
            builder.setContentIntent(stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT));
            Notification n = builder.build();
            // The sound and vibration default bits are OR'd into the built notification before it
            // is posted.
            if (AppSettings.isSoundEnabled()) {
                n.defaults |= Notification.DEFAULT_SOUND;
            }
            if (AppSettings.isVibrateEnabled()) {
                n.defaults |= Notification.DEFAULT_VIBRATE;
            }
            nm.notify(notificationId, n);
        }
    }
}
