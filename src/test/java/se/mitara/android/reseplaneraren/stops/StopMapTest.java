/*
 * Exercises the Stopmap activity in four modes (given points, a board's stop, stops near the
 * phone, a long-press pin) and the stops list that opens it. A class-wide TravelServer answers the
 * app's lookups, and before each test location permission is granted and a fix at LAT, LON is
 * simulated. map() builds the activity and waits for its map; choose() opens a marker's
 * info-window dialog and clicks a row. Row 0 hands the marker back as STOP_POINT_FROM and row 1 as
 * STOP_POINT_TO in the activity's result.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.model.Marker;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.Before;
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
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * The stops map (points as markers, nearby stops, choosing from/to,
 * a long press looked up as a place).
 */
@RunWith(RobolectricTestRunner.class)
public class StopMapTest {

	static TravelServer server;
	/**
	 * The simulated phone position; the nearby test sends these same values to neareststation.asp
	 * as x and y.
	 */
	static final double LAT = 55.5955, LON = 13.0010;

	@BeforeClass
	public static void startServer() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void phoneHasAPosition() {
		// Runs before every test, so location modes have permission and a fix; setTime gives the
		// fix the current time.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(LAT);
		here.setLongitude(LON);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/**
	 * Every point gets id "80000". x and y are strings in the server's coordinates, not degrees:
	 * the first test expects "6167971", "1323246" to land near 55.6, 13.0.
	 */
	static Point point(String name, String type, String x, String y) {
		Point p = new Point();
		p.name = name;
		p.id = "80000";
		p.type = type;
		p.x = x;
		p.y = y;
		return p;
	}

	private static Stopmap map(Intent intent) {
		final Stopmap activity = Robolectric.buildActivity(Stopmap.class, intent).setup().get();
		// Waits only for the map object; callers that need markers wait again.
		Waits.until(() -> activity.map != null);
		return activity;
	}

	private static void choose(Stopmap activity, Marker marker, int item) {
		activity.onInfoWindowClick(marker);
		// The info-window click opens an AppCompat AlertDialog holding a list, whose row is
		// clicked by position without a view.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, item, item);
	}

	@Test
	public void pointsBecomeMarkersAndOneIsChosenAsOrigin() {
		ArrayList<Point> points = new ArrayList<>();
		points.add(point("Malmö C", Point.STOP_AREA, "6167971", "1323246"));
		points.add(point("Storgatan 1", Point.ADDRESS, "6166411", "1323233"));
		Stopmap activity = map(new Intent(RuntimeEnvironment.getApplication(), Stopmap.class).putExtra("points", points));

		// One marker per point, in order. The first opens with its info window shown, and a stop
		// area and an address get different marker hues.
		assertEquals(2, activity.map.getMarkers().size());
		Marker stop = activity.map.getMarkers().get(0);
		assertEquals("Malmö C", stop.getTitle());
		assertEquals(55.6, stop.getPosition().latitude, 0.05);
		assertEquals(13.0, stop.getPosition().longitude, 0.05);
		assertTrue(stop.isInfoWindowShown());
		assertNotEquals(stop.getIcon().getHue(), activity.map.getMarkers().get(1).getIcon().getHue(), 0.1);

		choose(activity, stop, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Point from = (Point) shadowOf(activity).getResultIntent().getSerializableExtra("STOP_POINT_FROM");
		assertEquals("Malmö C", from.name);
		assertEquals("80000", from.id);
	}

	@Test
	public void boardsMapMenuShowsItsStop() {
		// Opens Malmö C's board for tomorrow at 12:00 through StopsBoardTest.board. Its map menu
		// must start Stopmap showing that single stop, not in location-picking mode.
		StopsResult board = StopsBoardTest.board(1, "1200");
		board.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map));
		Intent intent = shadowOf(board).getNextStartedActivity();

		Stopmap activity = map(intent);

		assertEquals(1, activity.map.getMarkers().size());
		assertEquals("Malmö C", activity.map.getMarkers().get(0).getTitle());
		assertEquals(false, activity.isPickingLocation());
	}

	@Test
	public void nearbyMapShowsTheStopsAroundThePhone() throws Exception {
		final Stopmap activity = map(new Intent(RuntimeEnvironment.getApplication(), Stopmap.class).putExtra("nearby", true));
		// Nearby stops load after the map exists, hence a second wait.
		Waits.until(() -> !activity.map.getMarkers().isEmpty());

		String nearest;
		// Asks the server directly for the nearest station at the same position. The + 6 skips the
		// six characters of "<Name>" to cut out the first name, which must title the first marker.
		try (InputStream in = new URL(server.url() + "neareststation.asp?x=" + LAT + "&y=" + LON).openStream()) {
			String xml = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
			nearest = xml.substring(xml.indexOf("<Name>") + 6, xml.indexOf("</Name>"));
		}
		assertEquals(nearest, activity.map.getMarkers().get(0).getTitle());
		// Every loaded stop point gets a marker.
		assertEquals(activity.stopPoints.size(), activity.map.getMarkers().size());

		choose(activity, activity.map.getMarkers().get(0), 1);
		Point to = (Point) shadowOf(activity).getResultIntent().getSerializableExtra("STOP_POINT_TO");
		assertEquals(nearest, to.name);
		assertEquals(Point.STOP_AREA, to.type);
	}

	@Test
	public void longPressPinIsNamedAndChosenAsAPlace() {
		final Stopmap activity = map(new Intent(RuntimeEnvironment.getApplication(), Stopmap.class)
				.putExtra("title_key", "Välj på karta"));

		// A long press drops a pin as the last marker. It carries the looking_up_address text
		// until the address lookup gives it a non-empty name.
		activity.mapView.performLongClick();
		final Marker pin = activity.map.getMarkers().get(activity.map.getMarkers().size() - 1);
		Waits.until(() -> !activity.getString(R.string.looking_up_address).equals(pin.getTitle()));
		assertTrue(pin.getTitle(), pin.getTitle().length() > 0);

		choose(activity, pin, 0);

		Point from = (Point) shadowOf(activity).getResultIntent().getSerializableExtra("STOP_POINT_FROM");
		assertEquals(Point.LOCATION, from.type);
		assertEquals(pin.getTitle(), from.name);
		// A chosen place keeps the pin's latitude in x as a decimal string, unlike the
		// server-style coordinates of the points above.
		assertEquals(pin.getPosition().latitude, Double.parseDouble(from.x), 1e-9);
	}

	@Test
	public void nearbyListOpensTheNearbyMapAndPassesItsChoiceOn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RefinedSearchStopsList.class)
				.putExtra("requestCode", 1).putExtra("showglobes", true);
		final RefinedSearchStopsList list = Robolectric.buildActivity(RefinedSearchStopsList.class, intent).setup().get();
		// Waiting for the list to fill ensures there is a stop to hand back below.
		Waits.until(() -> list.adapter.getCount() > 0);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map));
		Intent mapIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(Stopmap.class.getName(), mapIntent.getComponent().getClassName());
		// The map menu must open Stopmap in nearby mode.
		assertTrue(mapIntent.getBooleanExtra("nearby", false));

		Point chosen = list.adapter.getItem(0);
		// Simulates the map returning the list's first stop as STOP_POINT_TO. The list must then
		// finish and pass the same extra on in its own result.
		shadowOf(list).receiveResult(mapIntent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT_TO", chosen));

		assertTrue(list.isFinishing());
		assertEquals(chosen.name, ((Point) shadowOf(list).getResultIntent().getSerializableExtra("STOP_POINT_TO")).name);
	}
}
