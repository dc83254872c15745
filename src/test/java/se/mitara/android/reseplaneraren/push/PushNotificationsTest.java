/*
 * Covers push end to end, with a TravelServer behind AppSettings.baseUrl in every test. A
 * NotificationHub registers with a tag equal to the app's registration id, and
 * NotificationsManager.deliver turns a "message" bundle into a notification whose intent opens
 * MainActivity with the text. The push settings switch off sound, vibration and push itself, and
 * the old token is changed to the device id only once. The SOAP result parsers read list, error
 * and line shapes through parse, which returns its handler for getResponse().
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.TwoStatePreference;
import android.widget.TextView;

import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.MainActivity;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.push.soap.LineListHandler;
import se.mitara.android.reseplaneraren.push.soap.LinesResult;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionListHandler;
import se.mitara.android.reseplaneraren.push.soap.SubscriptionResponse;

import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, push notifications, the push settings, the token change and the parsers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class PushNotificationsTest {

	/**
	 * Connection string passed unchanged to the NotificationHub constructor in the first test.
	 */
	private static final String HUB_CONNECTION = "Endpoint=sb://notifications.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";
	private TravelServer server;
	private Context context;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds the bundle that deliver takes, with the text under "message", the same key
	 * MainActivity reads as a traffic message.
	 */
	private static Bundle push(String text) {
		Bundle bundle = new Bundle();
		bundle.putString("message", text);
		return bundle;
	}

	/**
	 * Returns every notification posted so far in this test through the shadowed
	 * NotificationManager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void theDeviceRegistersAndAPushOpensTheMainScreenWithItsMessage() throws Exception {
		final NotificationHub hub = new NotificationHub("notification-hub", HUB_CONNECTION, context);
		// Registration completes off the main thread, so Wait polls until the hub has a
		// registration.
		Wait.until(() -> hub.getRegistration() != null);
		assertTrue(hub.getRegistration().getTags().contains(ReseplanerarenApplication.getRegistrationId()));

		assertTrue(NotificationsManager.deliver(context, push("Linje 171 är inställd i kväll.")));
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Linje 171 är inställd i kväll.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The notification's saved content intent is used to build a real MainActivity, which must
		// show the pushed text in a dialog.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, open).setup();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("Linje 171 är inställd i kväll.", message.getText().toString());
	}

	@Test
	public void theSettingsTurnPushSoundAndVibrationOff() {
		PushPreferencesActivity settings = Robolectric.buildActivity(PushPreferencesActivity.class).setup().get();
		PushPreferencesFragment fragment = (PushPreferencesFragment) settings.getSupportFragmentManager()
				.findFragmentById(R.id.push_preferences_fragment);
		// Sound, vibration and push all start switched on.
		assertTrue(AppSettings.isPushEnabled() && AppSettings.isSoundEnabled() && AppSettings.isVibrateEnabled());

		((TwoStatePreference) fragment.findPreference("push_sound")).performClick();
		((TwoStatePreference) fragment.findPreference("push_vibrate")).performClick();
		// Each click toggles its preference, and the change must reach AppSettings at once.
		assertFalse(AppSettings.isSoundEnabled() || AppSettings.isVibrateEnabled());
		NotificationsManager.deliver(context, push("Quiet"));
		// With sound and vibration off, neither DEFAULT_SOUND nor DEFAULT_VIBRATE is set in the
		// notification's defaults; other bits may still be set.
		assertEquals(0, notifications().get(0).defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

		((TwoStatePreference) fragment.findPreference("push_enabled")).performClick();
		assertFalse(AppSettings.isPushEnabled());
		NotificationsManager.deliver(context, push("Off"));
		// With push off, deliver posts nothing, so the count stays at the single "Quiet"
		// notification.
		assertEquals(1, notifications().size());
	}

	@Test
	public void theOldPushTokenIsChangedToTheDeviceIdOnce() throws Exception {
		// Creates a subscription under the old token by calling createPush.aspx directly and
		// reading the reply to the end, so that the token change has something to move.
		String old = PushDeviceUpdateHelper.getToken();
		String id = ReseplanerarenApplication.getRegistrationId();
		try (InputStream in = new URL(server.url() + "1/createPush.aspx?dev=" + old
				+ "&iPhone=0&Seq=2&FromId=80000&ToId=81216&FromTime=0700&ToTime=0900&WeekDays=31&lang=sv").openStream()) {
			while (in.read() >= 0) ;
		}

		// Called twice to show that the change happens only once: a single changeDevToken.aspx
		// request is expected.
		PushDeviceUpdateHelper.updateDevice();
		PushDeviceUpdateHelper.updateDevice();

		int changes = 0;
		for (String r : server.requests) {
			if (r.startsWith("1/changeDevToken.aspx")) {
				changes++;
				// Each change request must carry the old token as old and the registration id as
				// new, and the request text is used as the failure message.
				assertTrue(r, r.contains("old=" + old + "&new=" + id));
			}
		}
		assertEquals(1, changes);
		// After the change, the subscription is listed under the new id.
		SubscriptionResponse moved = parse(server.url() + "1/getprenumerations.aspx?dev=" + id, new SubscriptionListHandler()).getResponse();
		assertEquals(1, moved.items.size());
	}

	/**
	 * A string that starts with "http" is fetched as a URL and any other string is parsed as XML
	 * text; the same handler is returned so the caller can read its result.
	 */
	private static <H extends DefaultHandler> H parse(String xmlOrUrl, H handler) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		if (xmlOrUrl.startsWith("http")) {
			try (InputStream in = new URL(xmlOrUrl).openStream()) {
				reader.parse(new InputSource(in));
			}
		} else {
			reader.parse(new InputSource(new java.io.StringReader(xmlOrUrl)));
		}
		return handler;
	}

	/**
	 * A SOAP envelope with a %s slot for the body, filled by String.format.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>%s</soap:Body></soap:Envelope>";

	@Test
	public void theParsersReadTheResultShapes() throws Exception {
		// The outer Seq after Items must not override the item's Seq of 3, Weekdays 96 must read
		// as "Lör, Sön", and the subtitle joins the two times and the days.
		SubscriptionResponse list = parse(String.format(ENVELOPE, "<Result><Code>0</Code><Message>ok</Message><Items>"
				+ "<Item><Seq>3</Seq><FromName>Malmö C</FromName><ToName>Lund C</ToName><FromTime>07:00</FromTime><ToTime>09:00</ToTime><Weekdays>96</Weekdays></Item>"
				+ "</Items><Seq>9</Seq></Result>"), new SubscriptionListHandler()).getResponse();
		assertEquals(1, list.items.size());
		assertEquals(3, list.items.get(0).seq);
		assertEquals("Lör, Sön", list.items.get(0).getDaysString(RuntimeEnvironment.getApplication()));
		assertEquals("07:00 - 09:00 Lör, Sön", list.items.get(0).getSubtitle(RuntimeEnvironment.getApplication()));

		// A non-zero Code with no Items keeps the code and leaves items null, not empty.
		SubscriptionResponse error = parse(String.format(ENVELOPE, "<Result><Code>320</Code><Message>Ogiltig hållplats</Message></Result>"),
				new SubscriptionListHandler()).getResponse();
		assertEquals(320, error.code);
		assertNull(error.items);

		// An empty Message element and two Items: each Id becomes the line's id, and getTitle
		// returns the LineName unchanged.
		LinesResult lines = parse(String.format(ENVELOPE, "<Result><Code>0</Code><Message/><Items>"
				+ "<Item><Id>7</Id><LineName>Regionbuss 171 mot Lund C</LineName></Item><Item><Id>9</Id><LineName>Pågatåg 101</LineName></Item>"
				+ "</Items></Result>"), new LineListHandler()).getResponse();
		assertEquals(2, lines.lines.size());
		assertEquals(7, lines.lines.get(0).id);
		assertEquals("Pågatåg 101", lines.lines.get(1).getTitle());
	}
}
