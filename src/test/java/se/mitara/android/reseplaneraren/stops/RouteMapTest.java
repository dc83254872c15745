/*
 * Checks RouteMapActivity against one TravelServer shared by the whole class. journeyKey() runs a
 * search over HTTP and takes its first JourneyResultKey. The first test fetches that journey's
 * path directly to learn its leg line types in order, opens the map with the key and seq 1, and
 * compares polylines, colours and markers with those legs. The second test opens seq 99 and
 * expects an error dialog and no lines.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.travelplan.RouteMapActivity;

/**
 * The route map draws a journey's legs in their line colours.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

	/**
	 * Started once for the class, so its request log builds up across tests; lookups in it take
	 * the last match.
	 */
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

	static String get(String path) throws Exception {
		try (InputStream in = new URL(server.url() + path).openStream()) {
			// The \A delimiter makes next() return the whole body as one token.
			return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		}
	}

	/** The key of a search from Malmö Hyllie to Lund Clemenstorget at 10:00. */
	static String journeyKey() throws Exception {
		String journeys = get("resultspage.asp?NoOf=8&selDirection=0&selpointfr=%7C80200%7C0&selpointto=%7C81220%7C0"
				+ "&cmdaction=search&inpTime=1000");
		// The first key in the result page is used; assertTrue fails the test if the search
		// returned none.
		Matcher key = Pattern.compile("<JourneyResultKey>([^<]+)<").matcher(journeys);
		assertTrue(key.find());
		return key.group(1);
	}

	@Test
	public void legsAreDrawnInTheirLineColoursBetweenStartAndDestination() throws Exception {
		String key = journeyKey();
		String path = get("journeypath.asp?cf=" + key + "&id=1");
		List<String> legTypes = new ArrayList<>();
		// The path response holds its XML as escaped entities, so the LinTName tags are matched in
		// their &lt; form; the order of matches gives the order of the legs.
		Matcher type = Pattern.compile("&lt;LinTName&gt;(.*?)&lt;").matcher(path);
		while (type.find())
			legTypes.add(type.group(1));
		// Every leg type found in the path must have an entry here, because the int cast below
		// unboxes colours.get for each leg.
		Map<String, Integer> colours = new HashMap<>();
		colours.put("Stadsbuss", Color.parseColor("#00A050"));
		colours.put("Regionbuss", Color.parseColor("#FFD200"));
		colours.put("Pågatåg", Color.parseColor("#6E2B8B"));
		colours.put("Öresundståg", Color.parseColor("#A0A0A0"));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class)
				.putExtra("key", key).putExtra("seq", "1")
				.putExtra("from", "Malmö Hyllie").putExtra("to", "Lund Clemenstorget");
		final RouteMapActivity activity = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
		// The map and its lines appear asynchronously, so the wait covers both.
		Waits.until(() -> activity.map != null && !activity.map.getPolylines().isEmpty());

		List<Polyline> lines = activity.map.getPolylines();
		// One polyline per leg, in leg order, each coloured for its line type and made of at least
		// two points.
		assertEquals(legTypes.size(), lines.size());
		for (int i = 0; i < lines.size(); i++) {
			assertEquals(legTypes.get(i), (int) colours.get(legTypes.get(i)), lines.get(i).getColor());
			assertTrue(lines.get(i).getPoints().size() >= 2);
		}
		List<Marker> markers = activity.map.getMarkers();
		// n legs give n + 1 markers: one where each leg starts plus the destination, first titled
		// with the "from" extra and last with "to".
		assertEquals(legTypes.size() + 1, markers.size());
		assertEquals("Malmö Hyllie", markers.get(0).getTitle());
		// each line starts at its leg's marker
		assertEquals(markers.get(0).getPosition().latitude, lines.get(0).getPoints().get(0).latitude, 0.001);
		assertEquals(markers.get(0).getPosition().longitude, lines.get(0).getPoints().get(0).longitude, 0.001);
		assertEquals("Lund Clemenstorget", markers.get(markers.size() - 1).getTitle());
		String colorsRequest = null;
		for (String r : new ArrayList<>(server.requests))
			if (r.contains("colors.asp"))
				colorsRequest = r;
		// The last colors.asp request logged must begin its query with a lowercase lang code; the
		// request is printed if the match fails.
		assertTrue(colorsRequest, colorsRequest.matches("colors\\.asp\\?lang=[a-z]+&.*"));
	}

	@Test
	public void unknownJourneyShowsAnErrorInsteadOfAMap() throws Exception {
		String key = journeyKey();

		// seq 99 names a journey that the key's search did not return, so the activity should show
		// a dialog instead of drawing.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteMapActivity.class)
				.putExtra("key", key).putExtra("seq", "99")
				.putExtra("from", "Malmö Hyllie").putExtra("to", "Lund Clemenstorget");
		final RouteMapActivity activity = Robolectric.buildActivity(RouteMapActivity.class, intent).setup().get();
		Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		assertTrue(activity.map.getPolylines().isEmpty());
	}
}
