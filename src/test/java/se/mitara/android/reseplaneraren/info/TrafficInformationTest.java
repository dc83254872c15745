/*
 * Tests the info-message fetch behind the travel-plan form. The ticker shows the non-urgent
 * messages from infomessage.asp, and no new fetch is made while "last_updated_infomessages" is
 * recent. An urgent message opens UrgentInfomessage until its case number is stored as
 * "LAST_URGENT_CASENO", and a load that finishes after the form is destroyed starts nothing. Tests
 * steer all of this through the "prefs" SharedPreferences and count fetches in the server's
 * request log; the web pages opened from the main tile and from the feedback dialog are checked in
 * WebActivity.
 */
package se.mitara.android.reseplaneraren.info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.MainActivity;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.WebActivity;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.push.PushActivity;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message ticker of the search form, the urgent messages and the web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class TrafficInformationTest {

	private TravelServer server;
	private SharedPreferences prefs;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Counts recorded requests to infomessage.asp over a copy of the log, because background loads
	 * can add to the log while it is being counted.
	 */
	private int fetches() {
		int n = 0;
		for (String r : new ArrayList<String>(server.requests)) {
			if (r.contains("infomessage.asp")) n++;
		}
		return n;
	}

	private static String ticker(TravelplanActivity form) {
		return ((TextView) form.findViewById(R.id.main_info_message_text)).getText().toString();
	}

	@Test
	public void theTickerShowsTheOtherMessagesFetchedOnceAMinuteAndOpensTheList() throws Exception {
		// Storing 1002 as the last urgent case marks the urgent message as already seen, so only
		// the ticker is in play here and no urgent screen starts.
		prefs.edit().putLong("LAST_URGENT_CASENO", 1002).commit();
		ActivityController<TravelplanActivity> controller = Robolectric.buildActivity(TravelplanActivity.class).setup();
		final TravelplanActivity form = controller.get();
		// Waits until the ticker holds the non-urgent message; the next line checks that the
		// urgent "Inga tåg" text is not in it.
		Wait.until(() -> ticker(form).contains("Linje 146 är omledd"));
		assertFalse(ticker(form).contains("Inga tåg"));

		// Pausing and resuming within the minute after the first fetch must not fetch again, so
		// the count stays at 1.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fetches());

		form.findViewById(R.id.main_info_message_text).performClick();
		Intent toList = shadowOf(form).getNextStartedActivity();
		assertEquals(InfoMessagesActivity.class.getName(), toList.getComponent().getClassName());
		InfoMessagesActivity list = Robolectric.buildActivity(InfoMessagesActivity.class, toList).setup().get();
		// The list screen shows two messages, although the ticker left one of them out.
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void anUrgentMessageOpensUntilItsOkIsPressed() throws Exception {
		final TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		// With no case number stored the urgent message is new, so the form starts
		// UrgentInfomessage with the case number 1002 under "CASENO".
		Wait.until(() -> ticker(form).contains("Linje 146"));
		Intent urgent = shadowOf(form).getNextStartedActivity();
		assertEquals(UrgentInfomessage.class.getName(), urgent.getComponent().getClassName());
		assertEquals(1002L, urgent.getLongExtra("CASENO", 0));

		UrgentInfomessage message = Robolectric.buildActivity(UrgentInfomessage.class, urgent).setup().get();
		assertTrue(((TextView) message.findViewById(R.id.urgent_info_message_messagetext)).getText().toString().startsWith("Inga tåg"));
		// Pressing OK finishes the screen and stores the case number, which is what keeps the same
		// message from opening again.
		message.findViewById(R.id.urgent_info_message_ok).performClick();
		assertTrue(message.isFinishing());
		assertEquals(1002L, prefs.getLong("LAST_URGENT_CASENO", -1));

		// The next fetch (a minute later) opens nothing.
		prefs.edit().putLong("last_updated_infomessages", 0).commit();
		// The timestamp was reset to 0 just before this, so this form fetches a second time; the
		// wait needs both that second fetch and the ticker text before it checks that nothing was
		// started.
		final TravelplanActivity again = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		Wait.until(() -> fetches() == 2 && ticker(again).contains("Linje 146"));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void anUrgentMessageArrivingAfterTheScreenIsLeftOpensNothing() throws Exception {
		// A recent timestamp stops the form from fetching on its own, so the only load is the one
		// run by hand below.
		prefs.edit().putLong("last_updated_infomessages", System.currentTimeMillis()).commit();
		ActivityController<TravelplanActivity> controller = Robolectric.buildActivity(TravelplanActivity.class).setup();
		// The ticker fragment sits under urgent_message_fragment in the child manager of the
		// form's first fragment.
		UrgentInfoFragment ticker = (UrgentInfoFragment) controller.get().getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentById(R.id.urgent_message_fragment);
		// The lifecycle is run all the way down to destroy before the load, so its result arrives
		// when no screen is alive.
		controller.pause().stop().destroy();

		// get() blocks until the task's background part is done, and idling then runs its
		// main-thread part, which must start no UrgentInfomessage.
		ticker.new InfoMessagesLoadTask().execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void theTrafficInformationTileOpensItsPageInTheWebView() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// traffinInfo is called directly with a null view and must start WebActivity.
		main.traffinInfo(null);
		Intent toPage = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), toPage.getComponent().getClassName());

		WebActivity page = Robolectric.buildActivity(WebActivity.class, toPage).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		// WebActivity loads exactly the URL_EXTRA it was given, with JavaScript on, cookies
		// refused and traffic_information_title as its title.
		assertEquals(toPage.getStringExtra(WebActivity.URL_EXTRA), shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(CookieManager.getInstance().acceptCookie());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.traffic_information_title), page.getTitle().toString());
	}

	@Test
	public void theFeedbackButtonOpensTheSubscriptionsAndTheFeedbackPage() {
		// A recent timestamp again blocks the form's own fetch, so the latest dialog is the one
		// the subscriptions button opens.
		prefs.edit().putLong("last_updated_infomessages", System.currentTimeMillis()).commit();
		TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		form.findViewById(R.id.subscriptions).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button's click runs only when the main looper is idled, and it starts both
		// PushActivity and the feedback page.
		shadowOf(Looper.getMainLooper()).idle();

		// The page is started last, over the subscriptions (the latest start comes first here).
		Intent toPage = shadowOf(form).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), toPage.getComponent().getClassName());
		assertEquals(PushActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		WebActivity page = Robolectric.buildActivity(WebActivity.class, toPage).setup().get();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().contains("synpunkter"));
	}
}
