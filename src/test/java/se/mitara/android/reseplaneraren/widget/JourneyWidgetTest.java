/*
 * Robolectric tests that drive the journey widget from end to end against a local TravelServer.
 * Most tests add a widget through its real configure screen, then check the request sent, the
 * texts the widget shows, the one-minute alarm and its update service, the intent a tap opens, and
 * the cleanup on deletion. One test instead parses a fixed SOAP answer with JourneyWidgetHandler
 * and renders it directly. A server is started before and stopped after each test, and
 * AppSettings.baseUrl points at it, so the app's traffic lands in server.requests.
 */
package se.mitara.android.reseplaneraren.widget;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.widget.journey.JourneyWidgetHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget: add (configure), update, open and remove. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class JourneyWidgetTest {

	/**
	 * A new server for each test, so requests holds only that test's traffic.
	 */
	private TravelServer server;
	private Context context;
	private AppWidgetManager widgets;
	/**
	 * Shadow of the app's AlarmManager, used to read the update alarm the provider schedules and
	 * to see that alarm removed.
	 */
	private ShadowAlarmManager alarms;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
		context = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(context);
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Stores the current time under last_updated_infomessages in the prefs file before the app
		// runs; commit writes it at once rather than later.
		context.getSharedPreferences("prefs", 0).edit().putLong("last_updated_infomessages", System.currentTimeMillis()).commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds a stop-area point with zero coordinates. Its id is what ends up in the encoded
	 * request: 80000 becomes %7C80000%7C0.
	 */
	private static Point stop(String id, String name) {
		Point p = new Point();
		p.id = id;
		p.name = name;
		p.type = Point.STOP_AREA;
		p.x = "0";
		p.y = "0";
		return p;
	}

	/**
	 * Imitates the stop picker. Clicking the field starts an activity for result, and the test
	 * answers that same intent with RESULT_OK and the point under STOP_POINT.
	 */
	private static void pick(Activity activity, int field, Point point) {
		activity.findViewById(field).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
	}

	/** The home screen adds a widget and runs its configure screen, as for the user's choice. */
	private int addWidget(Point from, Point to) throws Exception {
		int id = shadowOf(widgets).createWidget(TravelAppWidgetProvider.class, R.layout.widget_layout);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, TravelAppWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		final TravelAppWidgetConfigureActivity screen = Robolectric.buildActivity(TravelAppWidgetConfigureActivity.class, configure).setup().get();
		// Until a search succeeds the screen reports cancelled, so leaving it early would not add
		// the widget.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		pick(screen, R.id.travelplan_stopfieldfrom, from);
		pick(screen, R.id.travelplan_stopfieldto, to);
		shadowOf(screen).clickMenuItem(R.id.menu_search);
		// The search does not finish synchronously, so the test waits until the screen is
		// finishing before it reads the result.
		Wait.until(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result must carry the same widget id; the default of -1 makes a missing extra fail
		// the check.
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		return id;
	}

	/**
	 * Reads a text from the view Robolectric keeps for the widget, which reflects the provider's
	 * last update for that id.
	 */
	private String text(int widgetId, int viewId) {
		return ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void anAddedWidgetShowsItsDeparturesAndUpdates() throws Exception {
		int id = addWidget(stop("80000", "Malmö C"), stop("81216", "Lund C"));
		// The pipes of |81216|0 travel URL-encoded as %7C, with the to point before the from
		// point. The request list is the failure message, so a mismatch shows what was actually
		// sent.
		assertTrue(server.requests.toString(), server.requests.toString().contains("widget.asp?ver=new&selpointto=%7C81216%7C0&selpointfr=%7C80000%7C0"));
		assertEquals("Malmö C - Lund C", text(id, R.id.to_and_from));
		// Only the HH:mm shape is checked, because the times come from the server's live answer.
		assertTrue(text(id, R.id.middle_time).matches("\\d\\d:\\d\\d"));
		assertTrue(text(id, R.id.server_time).matches("\\d\\d:\\d\\d"));

		// The alarm set by onUpdate runs the update service for every widget.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The provider repeats its alarm every 60000 ms, which is one minute.
		assertEquals(60000, alarm.interval);
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		// Counting the requests first lets the check below see only the requests the service
		// itself sent.
		int before = server.requests.size();
		// The service is built with the alarm's own saved intent, and its handler is called
		// directly instead of waiting for the alarm to fire.
		TravelAppWidgetProvider.UpdateService service = Robolectric.buildIntentService(TravelAppWidgetProvider.UpdateService.class, update).create().get();
		service.onHandleIntent(update);
		assertTrue(server.requests.subList(before, server.requests.size()).toString().contains("widget.asp"));
		assertEquals("Malmö C - Lund C", text(id, R.id.to_and_from));
	}

	@Test
	public void theAnswerSetsTheTimesAndTheDeviationAndRealTimeMarks() throws Exception {
		// A fixed answer with previous, current and next departure times, a server time of
		// 18:02:31, deviations, and a real-time delay of 5 minutes that is not critical.
		String xml = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<GetJourneyWidgetResponse xmlns=\"http://www.transit.example/webservices/\"><GetJourneyWidgetResult>"
				+ "<Code>0</Code><Message/><PreviousDepDateTime>2026-12-17T17:45:00</PreviousDepDateTime>"
				+ "<DepDateTime>2026-12-17T18:15:00</DepDateTime><NextDepDateTime>2026-12-17T18:45:00</NextDepDateTime>"
				+ "<ServerDateTime>2026-12-17T18:02:31</ServerDateTime><HasDeviations>true</HasDeviations>"
				+ "<RealTimeInfo><DepTimeDeviation>5</DepTimeDeviation><DepDeviationAffect>NON_CRITICAL</DepDeviationAffect>"
				+ "<Canceled>false</Canceled></RealTimeInfo></GetJourneyWidgetResult></GetJourneyWidgetResponse></soap:Body></soap:Envelope>";
		JourneyWidgetHandler handler = new JourneyWidgetHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		WidgetSelection selection = new WidgetSelection();
		selection.fromName = "Malmö C";
		selection.toName = "Lund C";
		selection.fromPoint = "|80000|0";
		selection.toPoint = "|81216|0";
		// buildWidgetViews looks the stop names up by widget id, so the selection is stored under
		// id 7 first. The points here use the unencoded |id|type form.
		TravelAppWidgetConfigureFragment.saveSelection(context, 7, selection);

		// The RemoteViews are applied to a throwaway FrameLayout parent, so the resulting views
		// can be searched like an ordinary layout.
		View widget = TravelAppWidgetProvider.buildWidgetViews(context, 7, handler.getResult()).apply(context, new FrameLayout(context));
		assertEquals("17:45", ((TextView) widget.findViewById(R.id.left_time)).getText().toString());
		assertEquals("18:15", ((TextView) widget.findViewById(R.id.middle_time)).getText().toString());
		assertEquals("18:45", ((TextView) widget.findViewById(R.id.right_time)).getText().toString());
		// The server time 18:02:31 shows as 18:02, because only hours and minutes are kept.
		assertEquals("18:02", ((TextView) widget.findViewById(R.id.server_time)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.deviations).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.realtime).getVisibility());
		// The 5 from DepTimeDeviation appears as the late text Sen 5 min, and the triangle beside
		// it gets an image.
		assertEquals("Sen 5 min", ((TextView) widget.findViewById(R.id.route_row_info_to_text)).getText().toString());
		assertNotNull(((ImageView) widget.findViewById(R.id.route_row_triangleto)).getDrawable());
	}

	@Test
	public void tappingTheWidgetOpensItsJourney() throws Exception {
		int id = addWidget(stop("80000", "Malmö C"), stop("81216", "Lund C"));
		// The click goes through the pending intent set on the wrapper, which starts the journey
		// list.
		shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_wrapper).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TravelAlternatives.class.getName(), open.getComponent().getClassName());
		// The extras hold the points unencoded, unlike the widget request, and justnu asks for
		// journeys from now.
		assertEquals("|80000|0", open.getStringExtra("selpointfr"));
		assertEquals("|81216|0", open.getStringExtra("selpointto"));
		assertTrue(open.getBooleanExtra("justnu", false));
	}

	@Test
	public void removingTheWidgetsRemovesTheirSelectionsAndAtLastTheAlarm() throws Exception {
		int first = addWidget(stop("80000", "Malmö C"), stop("81216", "Lund C"));
		int second = addWidget(stop("80200", "Malmö Hyllie"), stop("83000", "Helsingborg C"));
		TravelAppWidgetProvider provider = new TravelAppWidgetProvider();

		provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		assertNull(TravelAppWidgetConfigureFragment.loadSelection(context, first));
		assertNotNull(TravelAppWidgetConfigureFragment.loadSelection(context, second));
		// The alarm stays while any widget is left.
		assertNotNull(alarms.peekNextScheduledAlarm());

		provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
		assertNull(TravelAppWidgetConfigureFragment.loadSelection(context, second));
		// The alarm is cancelled only when the last widget is deleted.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
