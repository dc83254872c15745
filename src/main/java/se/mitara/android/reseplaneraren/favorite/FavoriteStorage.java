/*
 * Keeps the user's favorites as one Java-serialized list in the app-private file "favorites". When
 * the stored elements are FavoriteLocationPair, loading rebuilds each pair as a Favorite with
 * newly copied from and to points. Saving writes a list of Favorite, and removal loads the whole
 * file, removes the entry and saves it back.
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import debug.log.Logger;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class FavoriteStorage {

	/**
	 * Removes the first element equal to fav and rewrites the file whether or not one matched; the
	 * result says whether a match was found.
	 */
	public static boolean removeFavorite(Context context, Favorite fav) {
		ArrayList<Favorite> favs = loadFavorites(context);
		
		boolean removed = favs.remove(fav);
		
		saveFavorites(context, favs);
		
		return removed;
	}
	
	public static ArrayList<Favorite> loadFavorites(Context context) {
		ArrayList<Favorite> favs;
		Object storedFavs = null;

		try (FileInputStream fis = context.openFileInput("favorites");
				ObjectInputStream is = new ObjectInputStream(fis)) {
			storedFavs = is.readObject();

			if (storedFavs instanceof ArrayList) {
				ArrayList<FavoriteLocationPair> newFavs = ((ArrayList<FavoriteLocationPair>) storedFavs);
				favs = new ArrayList<>();
				
				// If the elements are not FavoriteLocationPair, the element cast in this loop
				// throws ClassCastException and the catch below returns the stored list
				// unconverted.
				for (FavoriteLocationPair p : newFavs) {
					Point from = new Point();
					from.id = p.fromPoint.id;
					Logger.log("id: " + p.fromPoint.id);
					from.name = p.fromPoint.name;
					Logger.log("name: " + p.fromPoint.name);
					from.type = p.fromPoint.type;
					Logger.log("type: " + p.fromPoint.type);
					from.x = p.fromPoint.x;
					Logger.log("x: " + p.fromPoint.x);
					from.y = p.fromPoint.y;
					Logger.log("y: " + p.fromPoint.y);

					Point to = new Point();
					to.id = p.toPoint.id;
					Logger.log("id: " + p.toPoint.id);
					to.name = p.toPoint.name;
					Logger.log("name: " + p.toPoint.name);
					to.type = p.toPoint.type;
					Logger.log("type: " + p.toPoint.type);
					to.x = p.toPoint.x;
					Logger.log("x: " + p.toPoint.x);
					to.y = p.toPoint.y;
					Logger.log("y: " + p.toPoint.y);
					favs.add(new Favorite(from, to));
				}

				return favs;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			// This cast only checks that the object is an ArrayList, so a list written by
			// saveFavorites is returned as it was read.
			try {
				return (ArrayList<Favorite>) storedFavs;
			} catch (ClassCastException e1) {
				e1.printStackTrace();
			}
		}

		// A missing file, a read error, or a stored object that is not an ArrayList all end here
		// with an empty list.
		return new ArrayList<>();
	}
	
	private static void saveFavorites(Context context, ArrayList<Favorite> favs) {
        try (FileOutputStream fos = context.openFileOutput("favorites", Context.MODE_PRIVATE);
                ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(favs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
        	e.printStackTrace();
        }
    }
}
