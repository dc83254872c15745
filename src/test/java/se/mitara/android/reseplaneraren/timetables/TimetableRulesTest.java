/*
 * Robolectric tests of the timetable helpers: TimetableStorage loading and migrating saved lists,
 * TimetableInfoComparator ordering, TimetableInfo URL handling, opening a timetable when only a
 * browser resolves, and TimetableDownloadTask reading a response without a length. One
 * TravelServer is started for the whole class and its URL written into the static
 * AppSettings.baseUrl, so every test shares it. Before each test the FileProvider root cache is
 * cleared through TimetablesTest. The info helper builds minimal entries whose name, timetable
 * name and ref all equal the given name, so list assertions compare against those names.
 */
package se.mitara.android.reseplaneraren.timetables;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.stops.Waits;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfoOld;
import se.mitara.android.reseplaneraren.util.TimetableInfoComparator;
import se.mitara.android.reseplaneraren.util.TimetableStorage;

/**
 * Rules the timetable jobs rest on: storage and its migrations, ordering, URLs, opening without a
 * PDF app, downloads without a length.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetableRulesTest {

	/**
	 * Shared by all tests in the class; set in startServer and stopped in stopServer.
	 */
	static TravelServer server;

	@BeforeClass
	public static void startServer() {
		server = TravelServer.start(0);
		// AppSettings.baseUrl is static, so the app code run by these tests builds its server
		// requests against this server.
		AppSettings.baseUrl = server.url();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The name doubles as timetable name and ref; the URL is passed through setUrl, whose scheme
	 * handling urlsGetAWebSchemeOnlyWhenTheyLackOne checks.
	 */
	static TimetableInfo info(String name, String url) {
		TimetableInfo info = new TimetableInfo();
		info.setName(name);
		info.setTimetableName(name);
		info.setTimetableRef(name);
		info.setUrl(url);
		return info;
	}

	@Before
	public void setUp() throws Exception {
		// Reuses TimetablesTest's reset, so content URIs built in this test resolve against this
		// test's files directory.
		TimetablesTest.forgetFileProviderRoots();
	}

	@Test
	public void oldObfuscatedListIsReadIntoTheCurrentFormat() {
		TimetableInfoOld old = new TimetableInfoOld();
		old.setName("Pågatåg 101");
		old.setTimetableName("Pågatåg 101 Hyllie - Helsingborg");
		old.setTimetableRef("9");
		old.setUrl("host.example/timetables/9.pdf");
		old.setValidFromDate("2026-01-01");
		old.setValidToDate("2026-12-31");
		// Writes the older TimetableInfoOld shape as JSON under key "timetables" in the
		// "timetables" preferences; commit is synchronous, so the value is in place before
		// loadTimetables runs.
		app().getSharedPreferences("timetables", Context.MODE_PRIVATE).edit()
				.putString("timetables", new Gson().toJson(new ArrayList<>(Collections.singletonList(old)))).commit();

		List<TimetableInfo> loaded = TimetableStorage.loadTimetables(app());

		assertEquals(1, loaded.size());
		assertEquals("Pågatåg 101", loaded.get(0).getName());
		// The expected file name is the last path segment of the URL:
		// "host.example/timetables/9.pdf" gives "9.pdf".
		assertEquals("9.pdf", loaded.get(0).getFilename());
		// The subtitle joins the valid-from and valid-to dates with " tom. " between them.
		assertEquals("2026-01-01 tom. 2026-12-31", loaded.get(0).getSubtitle());
	}

	@Test
	public void legacyFileIsMovedIntoThePreferences() throws Exception {
		// The legacy store is a Java-serialized ArrayList in the private file "timetables", not a
		// preference.
		try (ObjectOutputStream out = new ObjectOutputStream(app().openFileOutput("timetables", Context.MODE_PRIVATE))) {
			out.writeObject(new ArrayList<>(Arrays.asList(info("Stadsbuss 5", "h/5.pdf"), info("Stadsbuss 2", "h/2.pdf"))));
		}

		List<TimetableInfo> loaded = TimetableStorage.loadTimetables(app());

		// Written in the order 5, 2 but read back as 2, 5, so the loaded list comes out sorted.
		assertEquals("[Stadsbuss 2, Stadsbuss 5]", loaded.toString());
		// read once: the next load finds them in the preferences only
		assertEquals(2, TimetableStorage.loadTimetables(app()).size());
	}

	@Test
	public void numberedNamesSortByNumberOthersAlphabetically() {
		List<TimetableInfo> list = new ArrayList<>();
		for (String n : new String[] { "Regionbuss", "12", "2", "3 Express", "pågatåg" })
			list.add(info(n, "h/" + n));
		Collections.sort(list, new TimetableInfoComparator());
		// Leading numbers compare as numbers (2 < 3 < 12, where string order would put "12" before
		// "2"); names without a number follow, ignoring case, so "pågatåg" comes before
		// "Regionbuss".
		assertEquals("[2, 3 Express, 12, pågatåg, Regionbuss]", list.toString());
	}

	@Test
	public void urlsGetAWebSchemeOnlyWhenTheyLackOne() {
		assertEquals("https://host/a.pdf", info("a", "https://host/a.pdf").getUrl());
		assertEquals("http://host/b.pdf", info("b", "host/b.pdf").getUrl());
		assertEquals("http://host/c.pdf", info("c", "http://host/c.pdf").getUrl());
	}

	@Test
	public void withoutAPdfAppTheWebViewerOpensTheTimetable() {
		TimetablesActivity activity = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
		// With checkActivities(true), startActivity throws when no activity resolves the intent,
		// so only the browser registered below can receive the viewer intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.google.com/viewer?url=http://host/7.pdf"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);

		TimetableStorage.openTimetable(activity, info("7", "host/7.pdf"));

		// Only the data URIs are compared, not the whole started intent.
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void fileOfUnknownLengthIsDownloadedOnce() throws Exception {
		// ISO-8859-1 maps each character to one byte, so the expected bytes match the literal
		// exactly.
		final byte[] pdf = "%PDF-1.4\n1 0 obj\n<< >>\nendobj\n%%EOF\n".getBytes("ISO-8859-1");
		// Kept in a one-element array because the handler lambda can only capture effectively
		// final locals.
		final int[] gets = new int[1];
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", ex -> {
			gets[0]++;
			// In com.sun.net.httpserver a length of 0 means a chunked body of any length, so no
			// Content-Length header is sent.
			ex.sendResponseHeaders(200, 0); // no Content-Length: chunked
			try (OutputStream o = ex.getResponseBody()) {
				o.write(pdf);
			}
		});
		chunked.start();
		try {
			TimetablesActivity activity = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
			final TimetableInfo info = info("Linje 8", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/8.pdf");
			new TimetableDownloadTask(activity).execute(info);
			// The download runs off the main thread; the entry appears in storage only once the
			// task has saved it.
			Waits.until(() -> TimetableStorage.loadTimetables(app()).contains(info));

			// The saved file must hold the body byte for byte, neither cut short nor repeated.
			assertArrayEquals(pdf, Files.readAllBytes(new File(info.getAbsoluteFile(activity)).toPath()));
			// Exactly one GET: an unknown length must not lead to a second request.
			assertEquals(1, gets[0]);
		} finally {
			// In finally so the port is released even when an assertion fails; 0 means no wait for
			// open exchanges.
			chunked.stop(0);
		}
	}
}
