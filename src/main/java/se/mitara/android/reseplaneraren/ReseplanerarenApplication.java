/*
 * The Application class. It installs MultiDex and keeps the application context for the static
 * preference helpers. When AppSettings.subscriptionsEnabled is set, it prepares push at startup:
 * it saves a token through PushDeviceUpdateHelper if none is stored, and makes sure a random
 * registration id is kept in shared preferences. It then sets up notification handling and a
 * NotificationHub client, and starts a background RegisterPushTask at most once. The static id
 * accessors depend on appContext, so they work only after onCreate has run.
 */
package se.mitara.android.reseplaneraren;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import java.util.UUID;

import se.mitara.android.reseplaneraren.push.PushDeviceUpdateHelper;
import se.mitara.android.reseplaneraren.push.PushNotificationReceiver;

public class ReseplanerarenApplication extends Application {

	private static Context appContext;
	GoogleCloudMessaging gcm;
	NotificationHub notificationHub;
	String senderId = "YOUR_GCM_SENDER_ID";
	private String hubName = "notification-hub";
	private String connectionString = "Endpoint=sb://notifications.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
	/**
	 * This is set once and never reset, so however many activities call startRegistrationTask on
	 * resume, only one RegisterPushTask starts per process.
	 */
	AsyncTask<?, ?, ?> registrationTask = null;


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed in attachBaseContext, before any code loads classes from the
		// secondary dex files.
		MultiDex.install(this);
	}

	public void startRegistrationTask()
	{
		// Does nothing unless AppSettings.subscriptionsEnabled is true.
		if (!AppSettings.subscriptionsEnabled){
			return;
		}
		if(registrationTask == null){
			registrationTask =
					new RegisterPushTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null, null, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// appContext is set before the early return, so the preference helpers work even when
		// subscriptions are off.
		appContext = getApplicationContext();
		if (!AppSettings.subscriptionsEnabled){
			return;
		}

        // This block runs only when no token is stored. The value from
        // com.urbanairship.push.e_2.i().c() is logged and then saved as the token.
        if (!PushDeviceUpdateHelper.hasSavedToken()) {
            com.urbanairship.l.a(this);

            com.urbanairship.push.e_2.b();

            // Log the application's APID
            com.urbanairship.e_2.c("My Application onCreate - App APID: " + com.urbanairship.push.e_2.i().c());
            PushDeviceUpdateHelper.setSavedUrbanAirshipToken(com.urbanairship.push.e_2.i().c());

            com.urbanairship.push.e_2.a();
        }
		
		// A new UUID is created only when the stored id is empty, so the same id is kept across
		// launches.
		if(getRegistrationId() == null || getRegistrationId().isEmpty())
			saveRegistrationId(UUID.randomUUID().toString());


		NotificationsManager.handleNotifications(this, senderId, PushNotificationReceiver.class);
		gcm = GoogleCloudMessaging.getInstance(this);
		notificationHub = new NotificationHub(hubName, connectionString, this);
		
		
		startRegistrationTask();
	}
	
	public static Context getAppContext() {
		return appContext;
	}


	public static String getRegistrationId() {
		final SharedPreferences prefs = getGcmPreferences(appContext);
		// Returns "" when no id has been saved yet.
		return prefs.getString("generated_registration_id", "");
	}
	
	public static String getCachedRegistrationId(){
		return getRegistrationId();
	}

	private static SharedPreferences getGcmPreferences(Context context) {
		return context.getSharedPreferences("gcm_key", Context.MODE_PRIVATE);
	}

	private static void saveRegistrationId(String id) {
		final SharedPreferences prefs = getGcmPreferences(appContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("generated_registration_id", id);
		// apply writes to disk in the background, but getRegistrationId sees the new value
		// immediately.
		editor.apply();
	}	
}
