/*
 * Robolectric tests that drive TimetablesActivity, TimetablesFragment and TimetablesSearchActivity
 * against one TravelServer shared by the class. saved writes a small PDF and registers its
 * TimetableInfo through TimetableStorage as a finished download would, savedList opens the list
 * screen and waits until its update check has reached the server, and lastRequest finds the newest
 * recorded request for a route. Each test then clicks rows, buttons or dialog buttons and uses
 * Waits.until to let background work finish before checking started intents, stored files, the
 * adapter and the server's request log. FileProvider's cached roots are cleared before every test.
 */
package se.mitara.android.reseplaneraren.timetables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v7.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowToast;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.Waits;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;
import se.mitara.android.reseplaneraren.util.TimetableStorage;

/**
 * The timetables against the stand-in server: the saved list, search and
 * download, updates, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetablesTest {

	/**
	 * Its requests list is appended by the server while tests read it, which is why lastRequest
	 * copies it before scanning.
	 */
	static TravelServer server;
	/**
	 * Full timetable names for the server's keys 1 and 3, passed to saved as timetableName.
	 */
	static final String LINE_2 = "Stadsbuss 2 Malmö C - Malmö Södervärn";
	static final String LINE_5 = "Stadsbuss 5 Malmö Hyllie - Malmö Södervärn";

	@BeforeClass
	public static void startServer() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A downloaded timetable of the stand-in's line number key, saved as the app saves it. */
	static File saved(int key, String name, String timetableName) throws Exception {
		// The ref is the key as text and the URL ends in "timetables/<key>.pdf", so key 1 gives
		// the file 1.pdf that savedTimetableOpensAsPdf expects in its content URI.
		TimetableInfo info = new TimetableInfo();
		info.setName(name);
		info.setTimetableName(timetableName);
		info.setTimetableRef("" + key);
		info.setLineTypeKey("1");
		info.setHeader(name);
		info.setValidFromDate("2020-01-01");
		info.setValidToDate("2030-01-01");
		info.setUrl(server.url() + "timetables/" + key + ".pdf");
		// The file is placed where the app itself looks for it, derived from this info and the
		// app's context.
		File file = new File(info.getAbsoluteFile(app()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("%PDF-1.4\n%%EOF\n".getBytes("ISO-8859-1"));
		}
		// Registered only after the file is written, so the saved list never shows an entry
		// without its PDF.
		TimetableStorage.addTimetable(app(), info);
		return file;
	}

	/** FileProvider keeps its roots in a static cache; each test has its own files directory. */
	static void forgetFileProviderRoots() throws Exception {
		// sCache is a private static field of the support FileProvider, so it is read by
		// reflection; get(null) works because the field is static.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void setUp() throws Exception {
		forgetFileProviderRoots();
	}

	static TimetablesActivity savedList() {
		final TimetablesActivity activity = Robolectric.buildActivity(TimetablesActivity.class).setup().get();
		// Returns only once a timetableUpdates.asp request has been logged, so the screen's
		// startup update check has been sent before the test acts on it.
		Waits.until(() -> lastRequest("timetableUpdates.asp") != null);
		return activity;
	}

	static String lastRequest(String route) {
		// The loop keeps overwriting found, so the newest matching request wins; null means no
		// request matched. The copy keeps a server-thread append from breaking the iteration.
		String found = null;
		for (String r : new ArrayList<>(server.requests))
			if (r.contains(route))
				found = r;
		return found;
	}

	static TimetablesFragment fragment(TimetablesActivity activity) {
		// Looked up by its layout id in the support fragment manager.
		return (TimetablesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.timetables_fragment);
	}

	@Test
	public void savedTimetableOpensAsPdf() throws Exception {
		saved(1, "Stadsbuss 2", LINE_2);
		TimetablesActivity activity = savedList();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// One saved entry gives exactly one row.
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);

		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		// The URI is built from the FileProvider authority, its "timetables" path and the file
		// name; the read grant lets the viewer open a file in the app's private storage.
		assertEquals("content://se.mitara.android.reseplaneraren.ble.fileprovider/timetables/1.pdf", open.getData().toString());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void searchFillsTheSpinnersAndDownloadsTheChosenTimetable() throws Exception {
		final TimetablesSearchActivity activity = Robolectric.buildActivity(TimetablesSearchActivity.class).setup().get();
		final Spinner types = (Spinner) activity.findViewById(R.id.traffic_spinner);
		final Spinner municipalities = (Spinner) activity.findViewById(R.id.municipality_spinner);
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The traffic-type spinner is filled from a server reply, so the test waits for its five
		// entries before reading either spinner.
		Waits.until(() -> types.getAdapter() != null && types.getAdapter().getCount() == 5);
		assertEquals("Alla trafikslag", types.getItemAtPosition(0).toString());
		assertEquals("Alla kommuner", municipalities.getItemAtPosition(0).toString());
		assertEquals(6, municipalities.getAdapter().getCount());

		// Choosing the first real traffic type narrows the results; every row must then be a
		// Stadsbuss line.
		types.setSelection(1);
		Waits.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertTrue(((TimetableInfo) list.getAdapter().getItem(i)).getName().startsWith("Stadsbuss"));

		((EditText) activity.findViewById(R.id.line_field)).setText("5");
		// Both conditions are needed: the newest query must carry searchstring=5 and the first row
		// must already show that query's answer, not an older list.
		Waits.until(() -> lastRequest("timetableQuery.asp").contains("searchstring=5")
				&& ((TimetableInfo) list.getAdapter().getItem(0)).getName().equals("Stadsbuss 5"));
		TimetableInfo chosen = (TimetableInfo) list.getAdapter().getItem(0);

		list.performItemClick(null, 0, 0);
		// The viewer intent is started only after the download, so it marks completion; peek
		// leaves it in place for the getNextStartedActivity below.
		Waits.until(() -> shadowOf(activity).peekNextStartedActivity() != null);

		File file = new File(chosen.getAbsoluteFile(activity));
		assertTrue(file.length() > 0);
		assertTrue(TimetableStorage.loadTimetables(activity).contains(chosen));
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void outdatedTimetableIsOfferedAndUpdated() throws Exception {
		final File file = saved(1, "Stadsbuss 2", LINE_2);
		// Sixty days back; setLastModified returns false if the file system refuses, which the
		// assertion catches.
		final long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60);
		assertTrue(file.setLastModified(old));

		TimetablesActivity activity = savedList();
		// The greedy pattern drops everything up to the last "tables=", leaving the decoded list:
		// here one entry, the file name and a date, as "1.pdf#2020-01-01".
		String tables = URLDecoder.decode(lastRequest("timetableUpdates.asp").replaceFirst(".*tables=", ""), "UTF-8");
		assertTrue(tables, tables.matches("1\\.pdf#\\d{4}-\\d{2}-\\d{2}"));
		Waits.until(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Det finns nya versioner av följande tidtabeller: Stadsbuss 2. Vill du uppdatera?",
				((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The update rewrites the file, so its modification time moves past the backdated value.
		Waits.until(() -> file.lastModified() > old);

		// Still one row: the update replaced the entry instead of adding another.
		assertEquals(1, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void refreshIconOfAnUpToDateRowSaysSo() throws Exception {
		saved(3, "Stadsbuss 5", LINE_5);
		TimetablesActivity activity = savedList();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Counted first, so the assertion below proves the refresh button sent a new request.
		final int before = server.requests.size();

		// A fresh row view is taken from the adapter and its refresh button clicked; key 3 is up
		// to date, so a toast is expected rather than an update dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.refresh).performClick();
		Waits.until(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals("Dina tidtabeller är uppdaterade.", ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests.size() > before);
	}

	@Test
	public void editModeDeletesTheCheckedTimetables() throws Exception {
		File first = saved(1, "Stadsbuss 2", LINE_2);
		File second = saved(3, "Stadsbuss 5", LINE_5);
		TimetablesActivity activity = savedList();
		TimetablesFragment fragment = fragment(activity);
		ListView list = (ListView) activity.findViewById(android.R.id.list);

		// checking a row starts the edit mode
		((CheckableTimetableView) list.getAdapter().getView(0, null, list)).setChecked(true);
		// The fragment's actionMode is set once a row is checked, which is what makes the edit
		// mode active.
		ActionMode mode = fragment.actionMode;
		assertNotNull(mode);
		// Clicked while in edit mode; the delete below removes only the first file, so row 0 is
		// the one marked.
		list.performItemClick(null, 0, 0);
		// The callback field is private, so it is reached by reflection and its delete item
		// invoked directly.
		Field callback = TimetablesFragment.class.getDeclaredField("actionModeCallback");
		callback.setAccessible(true);
		((ActionMode.Callback) callback.get(fragment)).onActionItemClicked(mode, new RoboMenuItem(R.id.menu_delete));

		// Only the checked row's file is gone; the other stays, and storage and adapter both drop
		// to one entry.
		assertTrue(!first.exists() && second.exists());
		assertEquals(1, TimetableStorage.loadTimetables(activity).size());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void menuSearchOpensTheSearch() {
		TimetablesActivity activity = savedList();
		// Passed straight to the fragment's menu handler instead of through a rendered menu.
		fragment(activity).onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
		assertEquals(TimetablesSearchActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
