/*
 * Tests StopsResult, the departures board of stop 80000 (Malmö C), against a class-wide
 * TravelServer whose request log lastRequest() searches. board() opens the board for a day offset
 * and an HHmm time, with dates from day() so they match the section titles the tests expect. It
 * waits until lines arrive or an error dialog appears. The tests cover starting the board from the
 * stop form, grouping by date, paging, the line filter, the refresh timer, opening a row and a
 * date outside the valid period.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.RouteLinkDetailsActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Line;

/**
 * The departures board of a stop, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StopsBoardTest {

	static TravelServer server;

	@BeforeClass
	public static void startServer() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Formats today plus plusDays in Europe/Stockholm with a US locale, so the result does not
	 * depend on the machine's zone or language; plusDays 1 with "yyMMdd" gives tomorrow as six
	 * digits.
	 */
	static String day(int plusDays, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Stockholm"));
		c.add(Calendar.DATE, plusDays);
		return f.format(c.getTime());
	}

	static StopsResult board(int plusDays, String time) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsResult.class)
				.putExtra("selPointFrkey", 80000).putExtra("selDirection", 0).putExtra("station", "Malmö C")
				.putExtra("inpDate", day(plusDays, "yyMMdd")).putExtra("inpTime", time);
		final StopsResult activity = Robolectric.buildActivity(StopsResult.class, intent).setup().get();
		// Either outcome ends the wait: lines for a good date, a dialog for a rejected one, as
		// dateOutsideTheDatabaseShowsItsValidPeriod needs.
		Waits.until(() -> activity.lines != null || ShadowDialog.getLatestDialog() != null);
		return activity;
	}

	/**
	 * Returns the latest logged request containing route, or null when none does; the log is
	 * copied before the scan.
	 */
	private static String lastRequest(String route) {
		String found = null;
		for (String r : new ArrayList<>(server.requests))
			if (r.contains(route))
				found = r;
		return found;
	}

	@Test
	public void stopFormStartsTheBoardOfTheChosenStop() {
		Context app = RuntimeEnvironment.getApplication();
		// Stores a from stop in the Stoppref preferences before the form is built, so search has a
		// stop without going through a picker.
		app.getSharedPreferences("Stoppref", 0).edit().putString("fromPointName", "Malmö C")
				.putString("fromPointId", "80000").putString("fromPointType", "STOP_AREA")
				.putString("fromPointX", "6167971").putString("fromPointY", "1323246").commit();
		StopsActivity form = Robolectric.buildActivity(StopsActivity.class).setup().get();

		form.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_search));

		Intent started = shadowOf(form).getNextStartedActivity();
		// Skips the other activities started until the board's intent is reached; if none is
		// found, started ends null.
		while (started != null && !StopsResult.class.getName().equals(started.getComponent().getClassName()))
			started = shadowOf(form).getNextStartedActivity(); // the urgent traffic message comes first
		assertEquals(StopsResult.class.getName(), started.getComponent().getClassName());
		assertEquals(80000, started.getIntExtra("selPointFrkey", 0));
		final StopsResult board = Robolectric.buildActivity(StopsResult.class, started).setup().get();
		Waits.until(() -> board.lines != null);
		assertTrue(board.lineAdapter.getCount() > 0);
		String request = lastRequest("stationresults.asp");
		assertTrue(request, request.contains("selPointFrkey=80000"));
		// the date and time go once each
		assertEquals(request, request.indexOf("inpDate="), request.lastIndexOf("inpDate="));
	}

	@Test
	public void boardIsGroupedByDateInTimeOrder() {
		StopsResult activity = board(1, "2330");

		// A search at 23:30 tomorrow runs past midnight, so the board splits into two date
		// sections, tomorrow and the day after, and its first row is still tomorrow at 23:xx.
		String[] sections = activity.lineAdapter.getSectionTitles();
		assertEquals(2, sections.length);
		assertEquals(day(1, "yyyy-MM-dd"), sections[0]);
		assertEquals(day(2, "yyyy-MM-dd"), sections[1]);
		Line first = activity.lineAdapter.getItem(0);
		assertTrue(first.journeyDateTime, first.journeyDateTime.startsWith(day(1, "yyyy-MM-dd") + "T23:"));
		assertEquals("Malmö C", activity.stopName);
	}

	@Test
	public void laterFooterAppendsTheNextPageOnce() {
		final StopsResult activity = board(1, "1200");
		final int firstPage = activity.lines.size();
		ListView list = activity.resultList;
		ListAdapter wrapped = list.getAdapter();

		// The wrapped adapter's last view is the footer for later departures; clicking it must
		// request cmdaction=next and append rows.
		wrapped.getView(wrapped.getCount() - 1, null, list).performClick();
		Waits.until(() -> activity.lines.size() > firstPage);

		assertTrue(lastRequest("stationresults.asp"), lastRequest("stationresults.asp").contains("cmdaction=next"));
		assertEquals(activity.lines.size(), activity.lineAdapter.getCount());
		// Equal sizes mean every routeLinkKey is different, so no row was appended twice.
		Set<String> rows = new HashSet<>();
		for (int i = 0; i < activity.lineAdapter.getCount(); i++)
			rows.add(activity.lineAdapter.getItem(i).routeLinkKey);
		assertEquals(activity.lineAdapter.getCount(), rows.size());
	}

	@Test
	public void lineFilterOffersEveryLineAndShowsTheChosenOne() {
		StopsResult activity = board(1, "1200");
		Set<String> names = new HashSet<>();
		int deviations = 0;
		for (Line l : activity.lines) {
			names.add(l.getLineDescription());
			// Only some lines carry deviations, and each one that does must start with the same
			// road-works text.
			if (l.deviations != null && !l.deviations.isEmpty()) {
				assertEquals("Linje 146 kör via Södervärn på grund av vägarbete.", l.deviations.get(0).shortText);
				deviations++;
			}
		}
		assertTrue(deviations > 0);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_lines));
		// Idling lets the filter dialog show before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			labels.add(items.getItemAtPosition(i).toString());
		// Row 0 is "Alla linjer" and starts checked. Every other line must be offered, with
		// Pågatåg and Öresundståg names folded into their train type.
		assertEquals("Alla linjer", labels.get(0));
		assertTrue("all lines checked at first", items.isItemChecked(0));
		for (String name : names)
			assertTrue(name + " in " + labels, labels.contains(name.startsWith("Pågatåg") ? "Pågatåg"
					: name.startsWith("Öresundståg") ? "Öresundståg" : name));

		int bus2 = labels.indexOf("Stadsbuss 2");
		// Unchecking "all" first leaves Stadsbuss 2 as the only checked line when OK is pressed.
		items.performItemClick(items.getChildAt(0), 0, 0); // uncheck all
		items.performItemClick(items.getChildAt(bus2), bus2, bus2);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(activity.lineAdapter.getCount() > 0);
		for (int i = 0; i < activity.lineAdapter.getCount(); i++)
			assertEquals("Stadsbuss 2", activity.lineAdapter.getItem(i).getLineDescription());
		// The choice is also kept in the activity's intent as filterLines.
		assertEquals("[Stadsbuss 2]", activity.getIntent().getStringArrayListExtra("filterLines").toString());
	}

	@Test
	public void autoRefreshKeepsRunningAfterAReload() throws Exception {
		// Opens today's board at the current minute, then reloads it.
		final StopsResult activity = board(0, day(0, "HHmm"));
		activity.reload();
		Waits.until(() -> activity.lines != null && activity.lineAdapter.getCount() > 0);

		// Reflection reaches the private refreshTimer; the test passes only if a no-op task can
		// still be scheduled on it after the reload.
		Field f = StopsResult.class.getDeclaredField("refreshTimer");
		f.setAccessible(true);
		// a cancelled timer refuses new tasks
		((Timer) f.get(activity)).schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000);
	}

	@Test
	public void rowOpensTheLinesStops() {
		StopsResult activity = board(1, "1200");
		Line line = activity.lineAdapter.getItem(0);

		// A click at position 0 with no view must open RouteLinkDetailsActivity for that row's
		// routeLinkKey.
		activity.resultList.performItemClick(null, 0, 0);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteLinkDetailsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(line.routeLinkKey, started.getStringExtra("route_link_key"));
	}

	@Test
	public void dateOutsideTheDatabaseShowsItsValidPeriod() {
		// A date 400 days ahead gives an error dialog instead of lines. Its period, fetched
		// through versioninfo.asp, must include the date 30 days back.
		StopsResult activity = board(400, "1200");

		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains(day(-30, "yyyy-MM-dd")));
		assertTrue(lastRequest("versioninfo.asp") != null);
		assertFalse(activity.lines != null && !activity.lines.isEmpty());
	}
}
