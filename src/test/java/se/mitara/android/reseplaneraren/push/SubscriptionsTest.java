/*
 * Drives the push-subscription screens under Robolectric against a TravelServer started fresh for
 * each test, whose logged requests let tests count calls by URL fragment. Two tests seed a
 * subscription over HTTP with subscribe() before opening PushActivity or PushDetailActivity, then
 * wait on the list's adapter row count. The form test fills NewPrenumerationActivity through its
 * stop pickers and dialogs and checks both the createPush query and the result intent. Dialog
 * buttons are pressed through confirm(), which idles the main looper so the click's posted work
 * has run before the next assertion.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The line subscriptions: the list, a new subscription, the details. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class SubscriptionsTest {

	/**
	 * Started in start() and stopped in stop() around every test, so requests() only sees calls
	 * made by the current test.
	 */
	private TravelServer server;

	@Before
	public void start() {
		server = TravelServer.start(0);
		// The app builds its request URLs from AppSettings.baseUrl, so this must be set before any
		// activity is built.
		AppSettings.baseUrl = server.url();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** A subscription Malmö C - Lund C (three lines) with seq 2, made straight at the server. */
	private void subscribe() throws Exception {
		// The body is read to its end so the request completes, then ignored. Seq=2 is the value
		// the list test later expects as the details intent's seq extra. WeekDays=31 is
		// 1+2+4+8+16, Monday to Friday by the mask checked in weekdaysAreABitmaskFromMonday.
		try (InputStream in = new URL(server.url() + "1/createPush.aspx?dev=" + ReseplanerarenApplication.getRegistrationId()
				+ "&iPhone=0&Seq=2&FromId=80000&ToId=81216&FromTime=0700&ToTime=0900&WeekDays=31&lang=sv").openStream()) {
			while (in.read() >= 0) ;
		}
	}

	/**
	 * Counts logged requests that contain route as a substring, so a bare path such as
	 * "1/removePush.aspx" matches any query string after it.
	 */
	int requests(String route) {
		int n = 0;
		// The loop walks a copy of the log rather than the live list.
		for (String r : new ArrayList<String>(server.requests)) {
			if (r.contains(route)) n++;
		}
		return n;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	static int rows(Activity activity) {
		// Returns -1 while no adapter is set, which keeps that apart from a loaded but empty list
		// (0) that the removal step waits for.
		return list(activity).getAdapter() == null ? -1 : list(activity).getAdapter().getCount();
	}

	/**
	 * Presses OK on the newest dialog, which must be an AppCompat AlertDialog, then runs the main
	 * looper's pending work.
	 */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theListOpensDetailsRemovesASubscriptionAndOpensTheSettings() throws Exception {
		subscribe();
		final PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
		// The list loads asynchronously; one row shows that the seeded subscription came back from
		// the server.
		Wait.until(() -> rows(push) == 1);
		assertTrue(requests("1/getprenumerations.aspx?dev=" + ReseplanerarenApplication.getRegistrationId()) > 0);

		// The clicked view comes straight from the adapter, so no laid-out list is needed; the
		// click should start the details screen with seq as a string extra.
		list(push).performItemClick(list(push).getAdapter().getView(0, null, list(push)), 0, 0);
		Intent details = shadowOf(push).getNextStartedActivity();
		assertEquals(PushDetailActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("2", details.getStringExtra("seq"));

		// The row's R.id.refresh view is the remove control. Removal asks for confirmation, and
		// after OK the row goes and removePush is called exactly once.
		list(push).getAdapter().getView(0, null, list(push)).findViewById(R.id.refresh).performClick();
		confirm();
		Wait.until(() -> rows(push) == 0);
		assertEquals(1, requests("1/removePush.aspx"));

		shadowOf(push).clickMenuItem(R.id.menu_settings);
		assertEquals(PushPreferencesActivity.class.getName(), shadowOf(push).getNextStartedActivity().getComponent().getClassName());
	}

	static Point stop(String id, String name) {
		// A stop-area Point as a stop search would return it, with both coordinates set to "0".
		Point p = new Point();
		p.id = id;
		p.name = name;
		p.type = Point.STOP_AREA;
		p.x = "0";
		p.y = "0";
		return p;
	}

	/**
	 * Clicks a stop field, checks that RefinedSearch was started for a result, and delivers point
	 * under "STOP_POINT" with RESULT_OK, as if the user had picked it there.
	 */
	static void pick(Activity activity, int field, Point point) {
		activity.findViewById(field).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RefinedSearch.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
	}

	@Test
	public void aNewSubscriptionIsCreatedAndListed() throws Exception {
		// extra_seq goes as an int here, unlike the string "seq" extra of the details screen.
		final NewPrenumerationActivity form = Robolectric.buildActivity(NewPrenumerationActivity.class,
				new Intent().putExtra("extra_seq", 2)).setup().get();
		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		pick(form, R.id.travelplan_stopfieldto, stop("81216", "Lund C"));

		form.findViewById(R.id.travelplan_timefield).performClick();
		// Idling lets the time picker the click opens become the latest dialog before it is read;
		// 7:30 must show zero-padded as "07:30".
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("07:30", ((TextView) form.findViewById(R.id.travelplan_timefield_description)).getText().toString());

		form.findViewById(R.id.days_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the days dialog unchanged keeps the default Monday to Friday.
		confirm();
		assertEquals("Mån, Tis, Ons, Tor, Fre", ((TextView) form.findViewById(R.id.days_button)).getText().toString());

		// Remembering the newest dialog lets the wait below notice when the transport-mode dialog
		// has appeared.
		final Dialog before = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.travelplan_traficmenasbutton).performClick();
		Wait.until(() -> ShadowDialog.getLatestDialog() != before);
		confirm();
		assertEquals("4 av 4 valda", ((TextView) form.findViewById(R.id.travelplan_traficmeans_description)).getText().toString());

		final Dialog modes = ShadowDialog.getLatestDialog();
		shadowOf(form).clickMenuItem(R.id.menu_search);
		// Search sends createPush first; the wait ends at a new, showing AlertDialog. The query
		// must hold the chosen start 0730, a ToTime of 1200 the test never set, weekdays 31 and
		// transportmode 15.
		Wait.until(() -> ShadowDialog.getLatestDialog() != modes && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		assertTrue(requests("FromTime=0730&ToTime=1200&WeekDays=31&lang=") == 1);
		assertTrue(requests("&transportmode=15") == 1);
		// Confirming this dialog finishes the form with the new SubscriptionInfo in its result,
		// whose toString joins the two stop names with " - ".
		confirm();

		assertTrue(form.isFinishing());
		SubscriptionInfo added = (SubscriptionInfo) shadowOf(form).getResultIntent().getSerializableExtra("extra_prenumeration_added");
		assertEquals("Malmö C - Lund C", added.toString());
		final PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
		Wait.until(() -> rows(push) == 1);
	}

	@Test
	public void aSubscriptionNeedsTwoStopsAndAnEndAfterItsStart() {
		// Built without extras or stops; each failed check shows its own error dialog, and no
		// createPush request is sent at any step.
		NewPrenumerationActivity form = Robolectric.buildActivity(NewPrenumerationActivity.class).setup().get();
		shadowOf(form).clickMenuItem(R.id.menu_search);
		assertEquals(form.getString(R.string.subscription_error_from_and_to), message());

		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		// The same stop at both ends gives the different-stops error.
		pick(form, R.id.travelplan_stopfieldto, stop("80000", "Malmö C"));
		shadowOf(form).clickMenuItem(R.id.menu_search);
		assertEquals(form.getString(R.string.subscription_error_different_from_and_to), message());

		pick(form, R.id.travelplan_stopfieldto, stop("81216", "Lund C"));
		((TextView) form.findViewById(R.id.to_time_description)).setText("08:00");
		((TextView) form.findViewById(R.id.travelplan_timefield_description)).setText("08:00");
		// Start and end are both 08:00, so an end equal to the start is rejected, not only an
		// earlier one.
		shadowOf(form).clickMenuItem(R.id.menu_search);
		assertEquals(form.getString(R.string.subscription_error_from_time_must_be_after_to_time), message());
		assertEquals(0, requests("createPush"));
	}

	private static String message() {
		// Needs a newest dialog that has an android.R.id.message view.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void theDetailsListTheLinesReloadAndRemoveALine() throws Exception {
		subscribe();
		final PushDetailActivity details = Robolectric.buildActivity(PushDetailActivity.class,
				new Intent().putExtra("seq", "2")).setup().get();
		// Three rows is what the seeded subscription yields; each title contains " mot ".
		Wait.until(() -> rows(details) == 3);
		assertTrue(((PushEntry) list(details).getAdapter().getItem(0)).getTitle().contains(" mot "));

		list(details).getAdapter().getView(0, null, list(details)).findViewById(R.id.refresh).performClick();
		confirm();
		Wait.until(() -> rows(details) == 2);
		assertEquals(1, requests("1/removeLine.aspx"));

		// Reload must fetch the subscription once more (two getsingleprenumeration calls in all)
		// and still show only the two lines left.
		shadowOf(details).clickMenuItem(R.id.menu_reload);
		Wait.until(() -> requests("1/getsingleprenumeration.aspx") == 2 && rows(details) == 2);
	}

	@Test
	public void weekdaysAreABitmaskFromMonday() {
		SubscriptionInfo info = new SubscriptionInfo();
		// A new SubscriptionInfo defaults to Monday to Friday. Bit 1 is Monday and 64 is Sunday,
		// and the names are joined in weekday order with ", ".
		assertEquals("Mån, Tis, Ons, Tor, Fre", info.getDaysString(RuntimeEnvironment.getApplication()));
		info.days = 32 | 64;
		assertEquals("Lör, Sön", info.getDaysString(RuntimeEnvironment.getApplication()));
		info.days = 1 | 4 | 64;
		assertEquals("Mån, Ons, Sön", info.getDaysString(RuntimeEnvironment.getApplication()));
		info.startTime = "07:05";
		// getStartTimeAsParam drops the colon, "07:05" becoming "0705", the form used for
		// FromTime.
		assertEquals("0705", info.getStartTimeAsParam());
	}
}
