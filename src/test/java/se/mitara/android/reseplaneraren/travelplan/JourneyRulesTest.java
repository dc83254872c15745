/*
 * Robolectric tests of JourneyResponseParser on hand-built SOAP envelopes, and of
 * TravelAlternatives reloading on resume once its saved timestamp has aged. A fresh TravelServer
 * is started before each test, with AppSettings.baseUrl pointed at it, and stopped after it.
 * journey builds one Journey element with equal departure and arrival times, no changes, empty
 * prices and route links, and an optional OriginJourney flag; parse wraps a body in the named
 * response element and runs it through a SAX reader, then asks the parser to assemble its result.
 */
package se.mitara.android.reseplaneraren.travelplan;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.favorite.Wait;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResponseParser;
import se.mitara.android.reseplaneraren.travelplan.xml.JourneyResult;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the journey jobs rest on: the journey parser's codes and origin journeys, and the timed reload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class JourneyRulesTest {

	private TravelServer server;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * dep is used for both DepDateTime and ArrDateTime; the OriginJourney element is written only
	 * when origin is true.
	 */
	private static String journey(int seq, String dep, boolean origin) {
		return "<Journey><SequenceNo>" + seq + "</SequenceNo><DepDateTime>" + dep + "</DepDateTime><ArrDateTime>" + dep
				+ "</ArrDateTime><NoOfChanges>0</NoOfChanges><Prices/><RouteLinks/>"
				+ (origin ? "<OriginJourney>true</OriginJourney>" : "") + "</Journey>";
	}

	private static JourneyResult parse(String response, String body) throws Exception {
		// The response element name is a parameter, so both GetJourneyResponse and
		// GetOriginJourneyResponse can be fed through the same parser.
		String xml = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><" + response
				+ "><GetJourneyResult>" + body + "</GetJourneyResult></" + response + "></soap:Body></soap:Envelope>";
		JourneyResponseParser parser = new JourneyResponseParser();
		org.xml.sax.XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(parser);
		reader.parse(new InputSource(new StringReader(xml)));
		// buildResult is called after parse returns, when all elements have been seen.
		return parser.buildResult();
	}

	@Test
	public void anOriginJourneyMovesIntoTheJourneyAfterItAndTheKeyGoesToEach() throws Exception {
		// Three journeys, the second flagged as origin: the expected result has two journeys, 1
		// and 3, with 2 attached to 3 as its origin journey, and the result key R7 copied onto the
		// journeys.
		JourneyResult result = parse("GetJourneyResponse", "<Code>0</Code><Message></Message><JourneyResultKey>R7</JourneyResultKey><Journeys>"
				+ journey(1, "2030-01-02T08:00:00", false) + journey(2, "2030-01-02T08:10:00", true)
				+ journey(3, "2030-01-02T08:15:00", false) + "</Journeys>");
		assertEquals("0", result.errorCode);
		assertEquals(2, result.journeys.size());
		assertEquals("1", result.journeys.get(0).sequenceNo);
		assertEquals("3", result.journeys.get(1).sequenceNo);
		assertEquals("2", result.journeys.get(1).originJourney.sequenceNo);
		assertTrue(result.journeys.get(1).hasOriginJourney());
		assertFalse(result.journeys.get(0).hasOriginJourney());
		assertEquals("R7", result.journeys.get(1).journeyResultKey);
	}

	@Test
	public void anErrorCodeAndMessageComeThroughAndAnOriginResponseIsReadToo() throws Exception {
		// Code and message come back as the raw strings "550" and the message text.
		JourneyResult error = parse("GetJourneyResponse", "<Code>550</Code><Message>Ingen resa hittades</Message><JourneyResultKey/><Journeys/>");
		assertEquals("550", error.errorCode);
		assertEquals("Ingen resa hittades", error.message);

		// The same body under GetOriginJourneyResponse is read like an ordinary response.
		JourneyResult origin = parse("GetOriginJourneyResponse", "<Code>0</Code><Message/><JourneyResultKey>R8</JourneyResultKey><Journeys>"
				+ journey(1, "2030-01-02T09:00:00", false) + "</Journeys>");
		assertEquals(1, origin.journeys.size());
		assertEquals("2030-01-02T09:00:00", origin.journeys.get(0).depDateTime);
	}

	@Test
	public void aDueListReloadsOnceOnResumeAndRestartsItsClock() throws Exception {
		// Departure date is now plus 86400000 ms, one day, formatted as yyMMdd.
		Intent search = new Intent(RuntimeEnvironment.getApplication(), TravelAlternatives.class).putExtra("from_name", "Malmö C")
				.putExtra("to_name", "Lund C").putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0")
				.putExtra("inpDate", TravelPlannerUtils.createDateFormat("yyMMdd").format(new java.util.Date(System.currentTimeMillis() + 86400000L)))
				.putExtra("inpTime", "0800");
		ActivityController<TravelAlternatives> controller = Robolectric.buildActivity(TravelAlternatives.class, search).setup();
		TravelAlternatives alternatives = controller.get();
		// Waits for the first load to finish with rows before the screen is paused.
		Wait.until(() -> !alternatives.loading && TravelAlternatives.adapter.getCount() > 0);
		controller.pause();
		SharedPreferences stamp = alternatives.getSharedPreferences(TravelAlternatives.class.getName(), 0);
		// The stamp lives in preferences named after the activity class; backdating it six minutes
		// while paused makes the list due when it resumes.
		stamp.edit().putLong("last_updated", System.currentTimeMillis() - 6 * 60 * 1000).commit();
		int before = server.requests.size();

		controller.resume();
		Wait.until(() -> !alternatives.loading && server.requests.size() > before);
		// Sleeps and idles the main looper once more so that any second reload would reach the
		// server before the count is checked; exactly one new request is expected.
		Thread.sleep(300);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(before + 1, server.requests.size());
		// The reload also renews the stamp, so it now lies within the last minute.
		assertTrue(System.currentTimeMillis() - stamp.getLong("last_updated", 0) < 60 * 1000);
	}
}
