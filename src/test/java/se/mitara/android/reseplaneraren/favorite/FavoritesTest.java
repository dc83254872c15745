/*
 * Walks the favourites screens end to end in Robolectric. The travel-plan form opens
 * FavoritesActivity for a result, and a chosen row fills the form and starts TravelAlternatives.
 * Edit mode deletes a row after a confirmation dialog and reorders rows by dragging.
 * NewFavoriteActivity saves a pair picked through RefinedSearch, and the alternatives screen's
 * menu saves the searched journey. Results are passed between activities by hand with
 * receiveResult, because Robolectric does not deliver them itself, and favourites are seeded
 * through FavoriteStore before a list is built.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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

import java.time.Duration;

import host.TravelServer;
import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.stops.RefinedSearch;
import se.mitara.android.reseplaneraren.travelplan.TravelAlternatives;
import se.mitara.android.reseplaneraren.travelplan.TravelplanActivity;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;
import se.mitara.android.reseplaneraren.util.TravelPlannerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourites jobs, from the search form's favourites button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class FavoritesTest {

	private TravelServer server;
	private Context context;

	@Before
	public void start() {
		server = TravelServer.start(0);
		AppSettings.baseUrl = server.url();
		context = RuntimeEnvironment.getApplication();
		// The form's message ticker counts as fetched, so no traffic message opens over it.
		context.getSharedPreferences("prefs", 0).edit().putLong("last_updated_infomessages", System.currentTimeMillis()).commit();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Delegates to FavoriteStoreTest.point, so every stop here is a stop area at 0,0.
	 */
	static Point stop(String id, String name) {
		return FavoriteStoreTest.point(id, name);
	}

	private static AwesomeFavorite malmoLund() {
		return new AwesomeFavorite(stop("80000", "Malmö C"), stop("81216", "Lund C"), 0, 0, 0, "");
	}

	/**
	 * Builds a new FavoritesActivity on each call, so opening it again after a change shows what
	 * the store now holds.
	 */
	private static FavoritesActivity openList(Intent intent) {
		return Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	@Test
	public void aChosenFavoriteFillsTheFormAndSearchesAndTheReturnButtonSwapsIt() {
		FavoriteStore.addFavorite(context, malmoLund());
		TravelplanActivity form = Robolectric.buildActivity(TravelplanActivity.class).setup().get();
		// The button starts the list for a result, and the recorded IntentForResult keeps the
		// intent so the answer can be handed back to the form below.
		form.findViewById(R.id.favorites_button).performClick();
		ShadowActivity.IntentForResult toList = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(FavoritesActivity.class.getName(), toList.intent.getComponent().getClassName());

		FavoritesActivity favorites = openList(toList.intent);
		ListView listView = list(favorites);
		// getView builds a row without attaching it; performItemClick with that row at position 0
		// picks the first favourite and finishes the list.
		listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
		assertTrue(favorites.isFinishing());
		// Hands the list's result code and intent back to the form by hand; this is what makes the
		// form start the search.
		shadowOf(form).receiveResult(toList.intent, shadowOf(favorites).getResultCode(), shadowOf(favorites).getResultIntent());

		Intent search = shadowOf(form).getNextStartedActivity();
		assertEquals(TravelAlternatives.class.getName(), search.getComponent().getClassName());
		// The points reach TravelAlternatives as "selpointfr" and "selpointto", each built around
		// its stop id, while the form's from field shows the stop name.
		assertEquals("|80000|0", search.getStringExtra("selpointfr"));
		assertEquals("|81216|0", search.getStringExtra("selpointto"));
		assertEquals("Malmö C", ((TextView) form.findViewById(R.id.travelplan_stopfieldfrom)).getText().toString());

		// A second list is opened from the same intent, and the row's retur view returns the
		// favourite with from and to swapped instead of starting a search.
		favorites = openList(toList.intent);
		listView = list(favorites);
		listView.getAdapter().getView(0, null, listView).findViewById(R.id.retur).performClick();
		AwesomeFavorite swapped = (AwesomeFavorite) shadowOf(favorites).getResultIntent().getSerializableExtra("favorite");
		assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
		assertEquals("Lund C - Malmö C", swapped.toString());
	}

	@Test
	public void editModeDeletesAfterConfirmation() {
		FavoriteStore.addFavorite(context, malmoLund());
		FavoriteStore.addFavorite(context, new AwesomeFavorite(stop("80200", "Malmö Hyllie"), stop("83000", "Helsingborg C"), 0, 0, 0, ""));
		// An empty intent is enough when the list is opened directly rather than for a result.
		FavoritesActivity favorites = openList(new Intent());
		// menu_edit puts the list into edit mode, where a row's refresh view acts as its delete
		// button.
		shadowOf(favorites).clickMenuItem(R.id.menu_edit);
		ListView listView = list(favorites);
		listView.getAdapter().getView(0, null, listView).findViewById(R.id.refresh).performClick();

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's click is delivered through the main looper, so idling it runs the
		// delete before the store and the adapter are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, FavoriteStore.loadFavorites().size());
		assertEquals("Malmö Hyllie - Helsingborg C", FavoriteStore.loadFavorites().get(0).toString());
		// Checking the adapter as well means the delete must update both the store and the rows on
		// screen.
		assertEquals(1, listView.getAdapter().getCount());
	}

	@Test
	public void draggingARowByItsHandleMovesIt() {
		FavoriteStore.addFavorite(context, malmoLund());
		FavoriteStore.addFavorite(context, new AwesomeFavorite(stop("80200", "Malmö Hyllie"), stop("83000", "Helsingborg C"), 0, 0, 0, ""));
		FavoriteStore.addFavorite(context, new AwesomeFavorite(stop("84000", "Trelleborg Centrum"), stop("80140", "Malmö Södervärn"), 0, 0, 0, ""));
		FavoritesActivity favorites = openList(new Intent());
		shadowOf(favorites).clickMenuItem(R.id.menu_edit);
		// Moves the main looper's clock on by 200 ms so any delayed work started by edit mode has
		// run before the rows and handles are measured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ListView listView = list(favorites);

		View handle = listView.getChildAt(0).findViewById(R.id.drag_handle);
		// The handle's bounds start in its own coordinates and are shifted into the list's
		// coordinates, which gives the point where the touch must go down to start a drag.
		Rect at = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		listView.offsetDescendantRectToMyCoords(handle, at);
		View lastRow = listView.getChildAt(2);
		// One gesture follows: down on the first row's handle, a move to the vertical middle of
		// the third row, then up there, with event times 50 ms apart.
		long now = SystemClock.uptimeMillis();
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at.centerX(), (lastRow.getTop() + lastRow.getBottom()) / 2f, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at.centerX(), (lastRow.getTop() + lastRow.getBottom()) / 2f, 0));

		// Dropping the first of three rows on the last moves Malmö C - Lund C from index 0 to 2
		// and shifts the other two up, both in the store and in the adapter.
		assertEquals("Malmö Hyllie - Helsingborg C", FavoriteStore.loadFavorites().get(0).toString());
		assertEquals("Malmö C - Lund C", FavoriteStore.loadFavorites().get(2).toString());
		assertEquals("Malmö C - Lund C", ((AwesomeFavorite) listView.getAdapter().getItem(2)).toString());
	}

	/**
	 * Clicks a stop field, checks that it asked RefinedSearch for a result, and answers RESULT_OK
	 * with the point under "STOP_POINT".
	 */
	private static void pick(Activity activity, int field, Point point) {
		activity.findViewById(field).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RefinedSearch.class.getName(), picker.intent.getComponent().getClassName());
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("STOP_POINT", point));
	}

	@Test
	public void aNewFavoriteIsSavedAndListed() {
		FavoritesActivity favorites = openList(new Intent());
		shadowOf(favorites).clickMenuItem(R.id.menu_edit);
		// The new-favourite entry sits in the action mode's menu, which exists only after edit
		// mode starts, so it is triggered through actionMode rather than through the activity
		// menu.
		favorites.actionMode.getMenu().performIdentifierAction(R.id.menu_search, 0);
		Intent toNew = shadowOf(favorites).getNextStartedActivity();
		assertEquals(NewFavoriteActivity.class.getName(), toNew.getComponent().getClassName());

		NewFavoriteActivity form = Robolectric.buildActivity(NewFavoriteActivity.class, toNew).setup().get();
		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		pick(form, R.id.travelplan_stopfieldto, stop("81216", "Lund C"));
		// menu_search saves on this form: with two different points the form finishes and the pair
		// is stored, which a fresh list then shows.
		shadowOf(form).clickMenuItem(R.id.menu_search);

		assertTrue(form.isFinishing());
		favorites = openList(new Intent());
		assertEquals(1, list(favorites).getAdapter().getCount());
		assertEquals("Malmö C - Lund C", ((AwesomeFavorite) list(favorites).getAdapter().getItem(0)).toString());
	}

	@Test
	public void aNewFavoriteWithTheSamePointTwiceShowsTheError() {
		NewFavoriteActivity form = Robolectric.buildActivity(NewFavoriteActivity.class).setup().get();
		pick(form, R.id.travelplan_stopfieldfrom, stop("80000", "Malmö C"));
		pick(form, R.id.travelplan_stopfieldto, stop("80000", "Malmö C"));
		// The same point on both sides is refused: the form stays open, a dialog shows
		// error_same_from_to, and nothing is stored.
		shadowOf(form).clickMenuItem(R.id.menu_search);

		assertFalse(form.isFinishing());
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(context.getString(R.string.error_same_from_to), message.getText().toString());
		assertTrue(FavoriteStore.loadFavorites().isEmpty());
	}

	@Test
	public void theSearchedJourneyBecomesAFavoriteFromTheAlternatives() throws Exception {
		// The search intent carries the extras the form would send, with inpTime and inpDate
		// formatted as HHmm and yyMMdd from TravelPlannerUtils.newStockholmCalendar at the time of
		// the test.
		Intent search = new Intent(context, TravelAlternatives.class).putExtra("from_name", "Malmö C").putExtra("to_name", "Lund C")
				.putExtra("selpointfr", "|80000|0").putExtra("selpointto", "|81216|0").putExtra("selDirection", 0)
				.putExtra("justnu", true)
				.putExtra("inpTime", TravelPlannerUtils.createDateFormat("HHmm").format(TravelPlannerUtils.newStockholmCalendar().getTime()))
				.putExtra("inpDate", TravelPlannerUtils.createDateFormat("yyMMdd").format(TravelPlannerUtils.newStockholmCalendar().getTime()));
		final TravelAlternatives alternatives = Robolectric.buildActivity(TravelAlternatives.class, search).setup().get();
		final ListView journeys = (ListView) alternatives.findViewById(R.id.travel_alternatives_listview);
		// The journeys load off the main thread, so Wait keeps idling the looper until the list's
		// adapter has at least one row.
		Wait.until(() -> journeys.getAdapter() != null && journeys.getAdapter().getCount() > 0);
		// The menu waits while a (re)load runs.
		Wait.until(() -> {
			// The item is clicked again on every poll, and the loop ends as soon as the store is
			// no longer empty.
			shadowOf(alternatives).clickMenuItem(R.id.menu_favorite);
			return !FavoriteStore.loadFavorites().isEmpty();
		});

		// One row is expected even though the menu may have been clicked several times while
		// polling.
		FavoritesActivity favorites = openList(new Intent());
		assertEquals(1, list(favorites).getAdapter().getCount());
		assertEquals("Malmö C - Lund C", ((AwesomeFavorite) list(favorites).getAdapter().getItem(0)).toString());
	}
}
