/*
 * Drives the launch screens in Robolectric: the splash hands over to MainActivity either when its
 * timer runs out or at once on a tap, each main tile starts its own screen with the extras that
 * screen needs, and a "message" extra on the main intent appears as a traffic-information dialog.
 * Each test starts its own TravelServer in start() and sets AppSettings.baseUrl from it before any
 * activity is built, then stops it in stop().
 */
package se.mitara.android.reseplaneraren;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.TravelServer;
import se.cytatia.bim.RegisterActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.stops.StopsActivity;
import se.mitara.android.reseplaneraren.timetables.TimetablesActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the splash, the main screen's tiles and its traffic-information message. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class StartTest {

	private TravelServer server;

	@Before
	public void start() {
		// The server is started before baseUrl is assigned because url() is read from the running
		// instance; a new server per test keeps each test's recorded requests apart.
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void theSplashOpensTheMainScreenAfterItsDelayOrAtOnceOnATap() throws Exception {
		// setup() runs create, start and resume, and right after it nothing has been started yet,
		// which the next line checks before the delay has passed.
		final SplashActivity waiting = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(shadowOf(waiting).getNextStartedActivity());
		// Wait.until idles the main looper again and again, for up to 15 seconds of wall time, so
		// the splash's delayed work can run and finish the activity.
		Wait.until(() -> waiting.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());

		// The tap goes to the first child of the content frame, which is the splash layout's root,
		// and the finish must happen without idling the looper.
		SplashActivity tapped = Robolectric.buildActivity(SplashActivity.class).setup().get();
		((android.view.ViewGroup) tapped.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertTrue(tapped.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks a tile by view id and returns the intent that the click started;
	 * getNextStartedActivity also takes it off the queue, so each later tap reads only its own
	 * intent.
	 */
	private static Intent tap(MainActivity main, int tile) {
		main.findViewById(tile).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void eachTileOpensItsScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(TravelplanActivity.class.getName(), tap(main, R.id.main_travelplan_text).getComponent().getClassName());
		assertEquals(TimetablesActivity.class.getName(), tap(main, R.id.main_timetables_text).getComponent().getClassName());
		assertEquals(StopsActivity.class.getName(), tap(main, R.id.main_stops_text).getComponent().getClassName());
		// The tickets tile names a screen in another package by class, and also sets an action and
		// the app's language code under "lang".
		Intent tickets = tap(main, R.id.main_tickets_text);
		assertEquals(RegisterActivity.class.getName(), tickets.getComponent().getClassName());
		assertEquals("se.cytatia.bim.ticketarchive.START", tickets.getAction());
		assertEquals(AppSettings.getLanguageCode(), tickets.getStringExtra("lang"));
		Intent info = tap(main, R.id.main_traffic_info_text);
		assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getStringExtra(WebActivity.URL_EXTRA).contains("trafikinformation"));
	}

	/**
	 * Looks through every dialog Robolectric has recorded and returns the first one that is still
	 * showing and whose android.R.id.message text equals the given text; returns null when none
	 * matches.
	 */
	private static Dialog messageDialog(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView message = (TextView) dialog.findViewById(android.R.id.message);
			if (dialog.isShowing() && message != null && text.equals(message.getText().toString()))
				return dialog;
		}
		return null;
	}

	@Test
	public void aPushMessageIsShownOnceAsTrafficInformation() {
		// The text travels as the "message" extra, the same key the push bundle uses in
		// PushNotificationsTest.
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("message", "Linje 146 är omledd");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		Dialog dialog = messageDialog("Linje 146 är omledd");
		// R.id.alertTitle is the title view of the support AlertDialog, which must read the
		// traffic_information string.
		TextView title = (TextView) dialog.findViewById(R.id.alertTitle);
		assertEquals(controller.get().getString(R.string.traffic_information), title.getText().toString());
		// The message is taken off the intent, so a recreated screen does not show it again.
		assertNull(controller.get().getIntent().getStringExtra("message"));
	}
}
