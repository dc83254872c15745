/*
 * Robolectric tests that drive the travel-planner screens, TravelplanActivity, RefinedSearch,
 * TravelOptionsActivity, TravelAlternatives, RouteActivity and RouteLinkDetailsActivity, against a
 * fresh TravelServer per test whose URL goes into AppSettings.baseUrl and iconUrl. Screens are
 * built one at a time: an intent a screen starts is taken from its shadow and used to build the
 * next screen, and picker or options results are handed back with receiveResult. Background loads
 * are awaited with Wait.until on the activity's loading flag, adapter counts or the server's
 * recorded requests. TravelAlternatives.adapter is static, so its contents are read only after
 * each load has settled.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.DateTimePickerDialog;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.xml.Journey;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.TransportModeDialogFragment;
import se.mitara.android.reseplaneraren.util.TravelHistory;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The travel-planner jobs, each from its screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class TravelPlanTest {

	private TravelServer server;
	private Context context;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
		// Icons are fetched from the same server under "img/".
		AppSettings.iconUrl = server.url() + "img/";
		context = RuntimeEnvironment.getApplication();
		// The form's message ticker counts as fetched, so no traffic message opens over it.
		context.getSharedPreferences("prefs", 0).edit().putLong("last_updated_infomessages", System.currentTimeMillis()).commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * A minimal Point with id, name and zero coordinates, enough for the form and the history.
	 */
	static Point stop(String id, String name) {
		Point p = new Point();
		p.id = id;
		p.name = name;
		p.x = "0";
		p.y = "0";
		return p;
	}

	/**
	 * Clicking a stop field must start RefinedSearch for a result; the chosen point is then
	 * returned under "STOP_POINT" without running the picker.
	 */
	private static void pick(Activity form, int field, Point point) {
		form.findViewById(field).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(RefinedSearch.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
	}

	/** The next screen of that class that the activity started, skipping others; null if none. */
	private static Intent started(Activity activity, Class<?> screen) {
		// Each call drains the started-intent queue up to the first match, so intents of other
		// screens before it are dropped.
		Intent next;
		while ((next = shadowOf(activity).getNextStartedActivity()) != null)
			if (next.getComponent().getClassName().equals(screen.getName()))
				return next;
		return null;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * A fixed search from Malmö C (|80000|0) to Lund C (|81216|0), direction 0, at 08:00 on the
	 * given yyMMdd date.
	 */
	private static Intent search(Context context, String inpDate) {
		return new Intent(context, TravelAlternatives.class).putExtra("from_name", "Malmö C").putExtra("to_name", "Lund C")
				.putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0").putExtra("selDirection", 0)
				.putExtra("inpDate", inpDate).putExtra("inpTime", "0800");
	}

	private static String tomorrow(String pattern) {
		// Tomorrow is counted in the Stockholm calendar, so the date follows Swedish time rather
		// than the JVM's default zone.
		Calendar day = TravelPlannerUtils.newStockholmCalendar();
		day.add(Calendar.DAY_OF_MONTH, 1);
		return TravelPlannerUtils.createDateFormat(pattern).format(day.getTime());
	}

	private static TravelAlternatives alternatives(Intent search) throws Exception {
		TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
		// Both conditions are needed: rows present and no load still running.
		Wait.until(() -> TravelAlternatives.adapter.getCount() > 0 && !alternatives.loading);
		return alternatives;
	}

	@Test
	public void theFormSearchesWithTheChosenPointsTimeAndDirection() {
		TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		pick(form, R.id.travelplan_stopfieldfrom, stop("81216", "Lund C"));
		pick(form, R.id.travelplan_stopfieldto, stop("80000", "Malmö C"));
		// The form is filled Lund C to Malmö C; the return menu item swaps the two, which the next
		// assertions check.
		shadowOf(form).clickMenuItem(R.id.menu_retur);
		assertEquals("Malmö C", text(form, R.id.travelplan_stopfieldfrom));
		assertEquals("Lund C", text(form, R.id.travelplan_stopfieldto));

		form.findViewById(R.id.travelplan_timefield).performClick();
		// Idling lets the picker dialog fragment be committed so it can be found below.
		shadowOf(Looper.getMainLooper()).idle();
		DateTimePickerDialog picker = null;
		for (Fragment f : form.getSupportFragmentManager().getFragments())
			if (f instanceof DateTimePickerDialog)
				picker = (DateTimePickerDialog) f;
		Dialog dialog = picker.getDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(2031, 0, 2);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentHour(7);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setCurrentMinute(5);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// DatePicker months start at 0, so updateDate(2031, 0, 2) is 2 January 2031, shown with
		// the 07:05 time.
		assertEquals("2031-01-02 07:05", text(form, R.id.travelplan_timefield_description));

		form.findViewById(R.id.travelplan_travel_arrivalsearch_radiobutton).performClick();
		// Choosing arrival stores inDepartureMode false in the "pref" preferences, a different
		// file from the "prefs" used in start.
		assertFalse(context.getSharedPreferences("pref", 0).getBoolean("inDepartureMode", true));
		shadowOf(form).clickMenuItem(R.id.menu_search);

		Intent search = started(form, TravelAlternatives.class);
		assertEquals("|80000|0", search.getStringExtra("selpointfr"));
		assertEquals("|81216|0", search.getStringExtra("selpointto"));
		// Arrival mode gives direction 1; the date and time travel as yyMMdd "310102" and HHmm
		// "0705".
		assertEquals(1, search.getIntExtra("selDirection", -1));
		assertEquals("310102", search.getStringExtra("inpDate"));
		assertEquals("0705", search.getStringExtra("inpTime"));
	}

	@Test
	public void theSamePointTwiceShowsTheError() {
		TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		pick(form, R.id.travelplan_stopfieldto, stop("80000", "Malmö C"));
		shadowOf(form).clickMenuItem(R.id.menu_search);

		// The same stop on both ends starts no search and shows the error dialog instead.
		assertEquals(null, started(form, TravelAlternatives.class));
		assertEquals(context.getString(R.string.error_same_from_to), dialogMessage());
	}

	@Test
	public void thePointPickerSearchesByNameAndReturnsThePoint() throws Exception {
		Intent intent = new Intent(context, RefinedSearch.class).putExtra("showposition", true).putExtra("requestCode", 0);
		RefinedSearch picker = Robolectric.buildActivity(RefinedSearch.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.stops_detail_list);
		((EditText) picker.findViewById(R.id.stops_detail_searchfield)).setText("lund");
		// Header and footer rows are subtracted, so the count is only the matches for "lund",
		// expected to be two.
		Wait.until(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);

		// The first data row follows the header views.
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		Point chosen = (Point) shadowOf(picker).getResultIntent().getSerializableExtra("STOP_POINT");
		assertEquals("Lund C", chosen.name);
		assertEquals("81216", chosen.id);
	}

	@Test
	public void aLetterAndASpaceOrOnlySpacesInThePointPickerShowTheRecentPoints() {
		Point recent = stop("81216", "Lund C");
		// Marked as a stop area before being added to the travel history.
		recent.type = Point.STOP_AREA;
		TravelHistory.addToHistory(context, recent);
		Intent intent = new Intent(context, RefinedSearch.class).putExtra("showposition", true).putExtra("requestCode", 0);
		RefinedSearch picker = Robolectric.buildActivity(RefinedSearch.class, intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.stops_detail_list);
		EditText field = (EditText) picker.findViewById(R.id.stops_detail_searchfield);

		// Both a letter with a space and spaces alone must show the history: one row, Lund C.
		for (String typed : new String[] { "l ", "  " }) {
			field.setText(typed);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(typed, 1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
			assertEquals("Lund C", ((Point) list.getItemAtPosition(list.getHeaderViewsCount())).name);
		}
	}

	@Test
	public void optionsAndTrafficMeansReturnToTheFormAndGoWithTheSearch() throws Exception {
		TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		form.findViewById(R.id.options).performClick();
		ShadowActivity.IntentForResult toOptions = shadowOf(form).getNextStartedActivityForResult();
		TravelOptionsActivity options = Robolectric.buildActivity(TravelOptionsActivity.class, toOptions.intent).setup().get();

		// The fast walking speed is returned below as option_walking_speed 2.
		options.findViewById(R.id.travel_options_walkingspeed_fast).performClick();
		options.findViewById(R.id.travelplan_traficmenasbutton).performClick();
		// The dialog fragment is added by a transaction, so the test waits for it by tag.
		Wait.until(() -> options.getSupportFragmentManager().findFragmentByTag("TraficMeansSelector") != null);
		AlertDialog means = (AlertDialog) ((TransportModeDialogFragment) options.getSupportFragmentManager()
				.findFragmentByTag("TraficMeansSelector")).getDialog();
		ListView items = means.getListView();
		assertEquals(4, items.getCount());
		assertEquals("Regionbuss", items.getItemAtPosition(1));
		// Clicking row 1, Regionbuss, unchecks it, leaving three of the four means, as the
		// description below shows.
		items.performItemClick(items.getChildAt(1), 1, 1);
		means.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(String.format(context.getString(R.string.d_of_d), 3, 4), text(options, R.id.travelplan_traficmeans_description));

		shadowOf(options).clickMenuItem(R.id.menu_done);
		Intent result = shadowOf(options).getResultIntent();
		// Stadsbuss 1 + Pågatåg 4 + Öresundståg 8
		assertEquals(13, result.getIntExtra("option_traffic_means", 0));
		assertEquals(2, result.getIntExtra("option_walking_speed", 0));
		// The options result is handed back to the form as if the options screen had finished.
		shadowOf(form).receiveResult(toOptions.intent, Activity.RESULT_OK, result);

		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		pick(form, R.id.travelplan_stopfieldto, stop("81216", "Lund C"));
		shadowOf(form).clickMenuItem(R.id.menu_search);
		Intent search = started(form, TravelAlternatives.class);
		// The means bit sum travels to the search as the string "13".
		assertEquals("13", search.getStringExtra("transportMode"));
		assertEquals(2, search.getIntExtra("option_walking_speed", 0));
	}

	@Test
	public void theAlternativesPageLaterAndEarlierAndReload() throws Exception {
		TravelAlternatives alternatives = alternatives(search(context, tomorrow("yyMMdd")));
		// The first page holds eight journeys, headed by tomorrow's date in yyyy-MM-dd.
		assertEquals(8, TravelAlternatives.adapter.getCount());
		assertEquals(tomorrow("yyyy-MM-dd"), TravelAlternatives.adapter.getSectionTitles()[0]);
		// the line types' icons, fetched while the answer is read
		assertNotNull(TravelPlannerUtils.getCachedIcon("pagatag"));
		String first = TravelAlternatives.adapter.getItem(0).depDateTime;

		alternatives.findViewById(R.id.later_travels).performClick();
		// Later journeys are appended, 8 to 16, and the first departure stays at the top; the
		// request goes to resultspage.asp with cmdaction=next.
		Wait.until(() -> TravelAlternatives.adapter.getCount() == 16 && !alternatives.loading);
		assertTrue(alternatives.currentUrl.startsWith(server.url() + "resultspage.asp?"));
		assertTrue(alternatives.currentUrl.contains("cmdaction=next"));
		assertEquals(first, TravelAlternatives.adapter.getItem(0).depDateTime);

		alternatives.findViewById(R.id.earlier_travels).performClick();
		// Earlier journeys are put in front, 16 to 24, so the top departure is now before the
		// first one.
		Wait.until(() -> TravelAlternatives.adapter.getCount() == 24 && !alternatives.loading);
		assertTrue(TravelAlternatives.adapter.getItem(0).depDateTime.compareTo(first) < 0);

		shadowOf(alternatives).clickMenuItem(R.id.menu_reload);
		// Reload returns to a single page of eight, again starting at the first departure.
		Wait.until(() -> TravelAlternatives.adapter.getCount() == 8 && !alternatives.loading);
		assertEquals(first, TravelAlternatives.adapter.getItem(0).depDateTime);
	}

	@Test
	public void aDateOutsideTheTimetablesShowsTheirPeriodAndCloses() throws Exception {
		// "991231" is 31 December 1999 in yyMMdd, a date outside the timetable period.
		final TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search(context, "991231")).setup().get();
		Wait.until(() -> !alternatives.loading && ShadowDialog.getLatestDialog() != null);
		// The message is expected to name a valid-to date one year from today, in yyyy-MM-dd.
		String validTo = TravelPlannerUtils.createDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + 365L * 86400000));
		assertTrue(dialogMessage().startsWith(context.getString(R.string.date_of_travel_is_outside_the_database_s_period)));
		assertTrue(dialogMessage().contains(validTo));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button finishes the screen.
		assertTrue(alternatives.isFinishing());
	}

	@Test
	public void aDateOutsideTheTimetablesAnsweredWithAnEmptyMessageStillShowsTheError() throws Exception {
		// Code 260 with an empty Message element, answered by a separate server for this test
		// only.
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<GetJourneyResponse><GetJourneyResult><Code>260</Code><Message/><JourneyResultKey/><Journeys/></GetJourneyResult>"
				+ "</GetJourneyResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		HttpServer planner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		planner.createContext("/", ex -> {
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(answer);
			}
		});
		planner.start();
		try {
			// Overrides the URL set in start; the next test's start sets it again.
			AppSettings.baseUrl = "http://127.0.0.1:" + planner.getAddress().getPort() + "/";
			final TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search(context, "991231")).setup().get();
			Wait.until(() -> !alternatives.loading && ShadowDialog.getLatestDialog() != null);
			// With no message from the server, the dialog shows only the app's own text, nothing
			// appended.
			assertEquals(context.getString(R.string.date_of_travel_is_outside_the_database_s_period), dialogMessage());
		} finally {
			planner.stop(0);
		}
	}

	private RouteActivity openFirstJourney() throws Exception {
		return openFirstJourneyController().get();
	}

	private ActivityController<RouteActivity> openFirstJourneyController() throws Exception {
		TravelAlternatives alternatives = alternatives(search(context, tomorrow("yyMMdd")));
		ListView list = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
		// Position 1 of the alternatives list is clicked; the intent it starts must target
		// RouteActivity.
		list.performItemClick(null, 1, 0);
		Intent details = shadowOf(alternatives).getNextStartedActivity();
		assertEquals(RouteActivity.class.getName(), details.getComponent().getClassName());
		ResolveInfo calendar = new ResolveInfo();
		calendar.activityInfo = new ActivityInfo();
		calendar.activityInfo.packageName = "com.android.calendar";
		calendar.activityInfo.name = "EditEventActivity";
		// Registers a calendar activity for ACTION_INSERT on events, so the add-to-calendar intent
		// resolves later.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI), calendar);
		return Robolectric.buildActivity(RouteActivity.class, details).setup();
	}

	@Test
	public void theJourneyShowsItsLegsPricesAndCalendarAndBuysItsTicket() throws Exception {
		RouteActivity route = openFirstJourney();
		Journey journey = (Journey) route.getIntent().getSerializableExtra("journey");
		ListView legs = (ListView) route.findViewById(R.id.route_listview);
		// The legs list has one row per route link of the journey passed in the intent.
		assertEquals(journey.routeLinks.size(), legs.getAdapter().getCount());
		assertEquals("Malmö C", text(route, R.id.route_name_from_line));

		route.findViewById(R.id.buy_ticket_button).performClick();
		Intent buy = shadowOf(route).getNextStartedActivity();
		assertEquals("se.cytatia.bim.ticketpurchase.START", buy.getAction());
		// The ticket intent carries the first price's journey ticket key.
		assertEquals(journey.prices.get(0).journeyTicketKey, buy.getStringExtra("JourneyTicketKey"));

		shadowOf(route).clickMenuItem(R.id.menu_price);
		// Runs the pending transaction at once so the price dialog fragment can be found by tag.
		route.getSupportFragmentManager().executePendingTransactions();
		AlertDialog prices = (AlertDialog) ((PriceListDialogFragment) route.getSupportFragmentManager()
				.findFragmentByTag("SelectPriceCategoryDialog")).getDialog();
		assertEquals(journey.prices.size(), prices.getListView().getCount());

		shadowOf(route).clickMenuItem(R.id.menu_add_to_calendar);
		Intent event = shadowOf(route).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		// The event begins at the journey's departure time in milliseconds.
		assertEquals(journey.getDepartureCalendar().getTimeInMillis(), event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

		int before = server.requests.size();
		shadowOf(route).clickMenuItem(R.id.menu_reload);
		Wait.until(() -> server.requests.size() > before && legs.getAdapter().getCount() == journey.routeLinks.size());
		// The reload request is the newest on the server and asks for one journey with NoOf=1.
		assertTrue(server.requests.get(server.requests.size() - 1).contains("NoOf=1"));
	}

	@Test
	public void thePriceListIsShownAgainWhenTheScreenIsRecreated() throws Exception {
		ActivityController<RouteActivity> controller = openFirstJourneyController();
		Journey journey = (Journey) controller.get().getIntent().getSerializableExtra("journey");
		shadowOf(controller.get()).clickMenuItem(R.id.menu_price);
		controller.get().getSupportFragmentManager().executePendingTransactions();

		// Recreate destroys and rebuilds the activity; the price dialog must come back under the
		// same tag with the same number of prices.
		controller.recreate();
		AlertDialog prices = (AlertDialog) ((PriceListDialogFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("SelectPriceCategoryDialog")).getDialog();
		assertEquals(journey.prices.size(), prices.getListView().getCount());
	}

	@Test
	public void aRouteLinkListsItsStopsWithNamesAndTimes() throws Exception {
		RouteActivity route = openFirstJourney();
		Journey journey = (Journey) route.getIntent().getSerializableExtra("journey");
		ListView legs = (ListView) route.findViewById(R.id.route_listview);
		legs.performItemClick(null, 0, 0);
		Intent stops = shadowOf(route).getNextStartedActivity();
		assertEquals(RouteLinkDetailsActivity.class.getName(), stops.getComponent().getClassName());

		RouteLinkDetailsActivity details = Robolectric.buildActivity(RouteLinkDetailsActivity.class, stops).setup().get();
		ListView list = (ListView) details.findViewById(R.id.list);
		Wait.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals(journey.routeLinks.get(0).from.name, ((TextView) row.findViewById(R.id.stop)).getText().toString());
		// substring(11, 16) takes HH:mm from the date-time, e.g. "2030-01-02T08:10:00" gives
		// "08:10".
		assertEquals(journey.routeLinks.get(0).depDateTime.substring(11, 16), ((TextView) row.findViewById(R.id.time)).getText().toString().trim());
		assertNotNull(text(details, R.id.line));
	}

	@Test
	public void aDelayedLegShowsItsRealTimeDepartureInfo() throws Exception {
		RouteActivity route = openFirstJourney();
		Journey journey = (Journey) route.getIntent().getSerializableExtra("journey");
		// The server's first leg carries real-time entries, which the row must show.
		assertFalse(journey.routeLinks.get(0).realTime.realTimeInfoList.isEmpty());
		ListView legs = (ListView) route.findViewById(R.id.route_listview);
		View row = legs.getAdapter().getView(0, null, legs);
		TextView info = (TextView) row.findViewById(R.id.route_row_info_from_text);
		assertEquals(View.VISIBLE, info.getVisibility());
		// The info text is made visible and shows the new-time string for the delayed departure.
		assertEquals(context.getString(R.string.new_time), info.getText().toString());
	}
}
