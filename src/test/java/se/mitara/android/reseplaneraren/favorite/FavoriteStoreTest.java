/*
 * Checks FavoriteStore's list rules directly on the application context. Adding keeps insertion
 * order and skips a favourite equal to one already stored, and moving and removing reorder the
 * stored list. Two older stored forms are also read into AwesomeFavorite objects: a serialized
 * FavoriteLocationPair list in the "favorites" file, and short-key JSON in the "favorites"
 * preferences. point is package-visible so FavoritesTest can reuse it.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ObjectOutputStream;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.travelplan.poi.PlacePoint;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules of FavoriteStore: order, duplicates and the old stored formats. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReseplanerarenApplication.class)
public class FavoriteStoreTest {

	/**
	 * Builds a stop-area point with both coordinates "0", which is all the store needs here.
	 */
	static Point point(String id, String name) {
		Point p = new Point();
		p.id = id;
		p.name = name;
		p.type = Point.STOP_AREA;
		p.x = "0";
		p.y = "0";
		return p;
	}

	/**
	 * The ids are fixed at "1" and "2" and the traffic values at 0, so two calls with the same
	 * names give favourites that the store treats as duplicates, as the fourth add below shows.
	 */
	static AwesomeFavorite favorite(String fromName, String toName) {
		return new AwesomeFavorite(point("1", fromName), point("2", toName), 0, 0, 0, "");
	}

	/**
	 * Joins each favourite's toString with a trailing ";", so two favourites give "A - B;C - D;".
	 */
	private static String names(ArrayList<AwesomeFavorite> favorites) {
		StringBuilder b = new StringBuilder();
		for (AwesomeFavorite f : favorites) {
			b.append(f.toString()).append(";");
		}
		return b.toString();
	}

	@Test
	public void keepsOrderSkipsDuplicatesMovesAndRemoves() {
		Context context = RuntimeEnvironment.getApplication();
		FavoriteStore.addFavorite(context, favorite("A", "B"));
		FavoriteStore.addFavorite(context, favorite("C", "D"));
		FavoriteStore.addFavorite(context, favorite("E", "F"));
		FavoriteStore.addFavorite(context, favorite("A", "B"));
		// The fourth add equals the first and is dropped, so three favourites remain in the order
		// they were first added.
		assertEquals("A - B;C - D;E - F;", names(FavoriteStore.loadFavorites()));

		// The same points with other traffic means are another favourite.
		FavoriteStore.addFavorite(context, new AwesomeFavorite(point("1", "A"), point("2", "B"), 6, 2, 4, ""));
		assertEquals(4, FavoriteStore.loadFavorites().size());

		// With [A-B, C-D, E-F, A-B'], moving index 0 to 2 takes A-B off the front, shifts C-D and
		// E-F up, and puts A-B at index 2, just ahead of the A-B' added with other traffic.
		FavoriteStore.moveFavorite(0, 2);
		assertEquals("C - D;E - F;A - B;A - B;", names(FavoriteStore.loadFavorites()));

		// removeFavorite reports whether an equal favourite was found; the unknown X - Y returns
		// false and leaves the list as it was.
		assertTrue(FavoriteStore.removeFavorite(context, favorite("E", "F")));
		assertFalse(FavoriteStore.removeFavorite(context, favorite("X", "Y")));
		assertEquals("C - D;A - B;A - B;", names(FavoriteStore.loadFavorites()));
	}

	@Test
	public void movesTheOldSerializedFileOverOnce() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// A favourite is added first to show that the old file's entries are appended after what
		// the store already holds.
		FavoriteStore.addFavorite(context, favorite("A", "B"));
		ArrayList<FavoriteLocationPair> old = new ArrayList<FavoriteLocationPair>();
		old.add(new FavoriteLocationPair(place("80000", "Malmö C"), place("81216", "Lund C")));
		// Writes the list with Java serialization into the private "favorites" file, which is
		// checked again below through FavoriteStorage.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("favorites", Context.MODE_PRIVATE))) {
			out.writeObject(old);
		}

		ArrayList<AwesomeFavorite> favorites = FavoriteStore.loadFavorites();
		assertEquals("A - B;Malmö C - Lund C;", names(favorites));
		assertEquals("80000", favorites.get(1).getFromPoint().id);
		// After the move the old storage reads as empty, and a second load still gives two, so the
		// entry is not copied a second time.
		assertTrue(FavoriteStorage.loadFavorites(context).isEmpty());
		assertEquals(2, FavoriteStore.loadFavorites().size());
	}

	@Test
	public void readsTheOldShortKeyJson() {
		Context context = RuntimeEnvironment.getApplication();
		// The assertions below show that key j is read as x, c as the traffic sum and e as the
		// total; the "to" point leaves out j and k and still loads.
		context.getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favorites",
				"[{\"a\":{\"g\":\"80000\",\"h\":\"Malmö C\",\"i\":\"STOP_AREA\",\"j\":\"6167971\",\"k\":\"1323246\"},"
						+ "\"b\":{\"g\":\"81216\",\"h\":\"Lund C\",\"i\":\"STOP_AREA\"},\"c\":6,\"d\":2,\"e\":4}]").commit();

		ArrayList<AwesomeFavorite> favorites = FavoriteStore.loadFavorites();
		assertEquals("Malmö C - Lund C;", names(favorites));
		assertEquals("6167971", favorites.get(0).getFromPoint().x);
		assertEquals(6, favorites.get(0).getTrafficSum());
		assertEquals(4, favorites.get(0).getTotal());
	}

	/**
	 * PlacePoint is the point type used by the old FavoriteLocationPair; only the id, the name and
	 * the stop-area type are set.
	 */
	private static PlacePoint place(String id, String name) {
		PlacePoint p = new PlacePoint();
		p.id = id;
		p.name = name;
		p.type = PlacePoint.TYPE_STOP_AREA;
		return p;
	}
}
