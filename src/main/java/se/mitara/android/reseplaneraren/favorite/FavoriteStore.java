/*
 * Keeps the favorites as one Gson JSON string under the key "favorites" in the private "favorites"
 * SharedPreferences. Every public operation loads the whole list with loadFavorites, changes it
 * and writes it back with saveFavorites; nothing is cached between calls. loadFavorites also moves
 * entries found in FavoriteStorage into this list, and falls back to a reader for arrays whose
 * objects use single-letter keys. All storage goes through
 * ReseplanerarenApplication.getAppContext().
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class FavoriteStore {

	public static void addFavorite(Context context, AwesomeFavorite favorite) {
		ArrayList<AwesomeFavorite> favorites = loadFavorites();

		// A favorite equal to a stored one by AwesomeFavorite.equals (traffic sum and both points)
		// is dropped without saving.
		if(containsFavorite(context, favorite)) {
			return;
		}

		favorites.add(favorite);
		saveFavorites(favorites);
	}

	public static boolean containsFavorite(Context context, AwesomeFavorite favorite) {
		ArrayList<AwesomeFavorite> favorites = loadFavorites();
		return favorites.contains(favorite);
	}

	public static boolean removeFavorite(Context context, AwesomeFavorite favorite) {
		ArrayList<AwesomeFavorite> favorites = loadFavorites();
		// remove drops only the first equal entry; the list is saved even when nothing matched,
		// and the result tells whether anything was removed.
		boolean result = favorites.remove(favorite);
		saveFavorites(favorites);
		return result;
	}
	
	public static ArrayList<AwesomeFavorite> loadFavorites() {
        // Moves favorites stored in the old format over to this store

        ArrayList<Favorite> oldFavorites = FavoriteStorage.loadFavorites(ReseplanerarenApplication.getAppContext());
        ArrayList<AwesomeFavorite> fromOldFormat = new ArrayList<AwesomeFavorite>();

        if (!oldFavorites.isEmpty()) {

            for (Favorite oldFavorite : oldFavorites) {
                FavoriteStorage.removeFavorite(ReseplanerarenApplication.getAppContext(), oldFavorite);
                // Converted entries get traffic sum, checked and total 0 and an empty subtitle,
                // which getSubtitle shows as the default text.
                AwesomeFavorite newFavorite = new AwesomeFavorite(oldFavorite.fromPoint, oldFavorite.toPoint, 0, 0, 0, "");
                fromOldFormat.add(newFavorite);
            }
        }

		com.google.gson.Gson g = new com.google.gson.Gson();
		// Nothing saved yet gives an empty string; Gson parses that to null, so the list stays
		// empty.
		String json = ReseplanerarenApplication.getAppContext()
				.getSharedPreferences("favorites", Context.MODE_PRIVATE)
				.getString("favorites", "");
		
		Log.d("json", json);
		
		ArrayList<AwesomeFavorite> favorites = new ArrayList<AwesomeFavorite>();
		try {
			ArrayList<AwesomeFavorite> parsed = g.fromJson(json,
					new FavoriteListType().getType());
			// Gson skips the keys of the old format (a, b, ...) and leaves the points null, so that
			// format goes to the reader below.
			if (parsed != null && !parsed.isEmpty() && parsed.get(0).fromPoint == null)
				throw new com.google.gson.JsonParseException("old favorite format");
			// A null parse result keeps the empty list made above.
			if (parsed != null) {
				favorites = parsed;
			}
			
			Log.d("json", "json: " + parsed);
			
		} 
		catch (Exception e2) {
			// Any Gson failure, including the one thrown above, lands here and rereads the text as
			// an array whose objects hold "a" and "b" for the from and to points, "g", "h", "i"
			// for id, name and type, optional "j" and "k" for x and y, and "c", "d", "e" for
			// traffic sum, checked and total.
			try{
				e2.printStackTrace();
				JSONArray array = new JSONArray(json);
				Log.d("json", "array: " + array);
				ArrayList<AwesomeFavorite> faves = new ArrayList<AwesomeFavorite>();
				for (int i=0; i<array.length(); i++){
					JSONObject jo = array.getJSONObject(i);
					Log.d("json", "object " + i + ": " + jo);
					JSONObject from = jo.getJSONObject("a");
					Log.d("json", "from: " + from);
					JSONObject to = jo.getJSONObject("b");
					Log.d("json", "to: " + to);
					Point fromPoint = new Point();
					fromPoint.id = from.getString("g");
					fromPoint.name = from.getString("h");
					fromPoint.type = from.getString("i");
					if (from.has("j")) {
						fromPoint.x = from.getString("j");
					}
					if (from.has("k")) {
						fromPoint.y = from.getString("k");
					}
					Log.d("json", "from id: " + fromPoint.id);
					Point toPoint = new Point();
					toPoint.id = to.getString("g");
					toPoint.name = to.getString("h");
					toPoint.type = to.getString("i");
					if (to.has("j")) {
					toPoint.x = to.getString("j");
					}
					if (to.has("k")) {
						toPoint.y = to.getString("k");
					}
					Log.d("json", "to id: " + toPoint.id);
					// Subtitle is null here, so getSubtitle falls back to the default string.
					faves.add(new AwesomeFavorite(fromPoint,toPoint,jo.getInt("c"),jo.getInt("d"),jo.getInt("e"), null));
				}
				// The list is replaced only if every entry parsed; a missing key or text that is
				// not an array throws, and favorites then stays empty.
				favorites = faves;
				Log.d("json", "favorites: " + favorites);
			}catch (Exception e){
				e.printStackTrace();
			}
		} 

        // The merged list is written back only when FavoriteStorage had entries, so a list read by
        // the key-letter reader keeps that stored form until another save.
        if (!fromOldFormat.isEmpty()) {
            favorites.addAll(fromOldFormat);
            saveFavorites(favorites);
        }

		return favorites;
	}
	
	/**
	 * Replaces the stored string with the whole list; apply() writes to disk in the background
	 * while later reads in this process already see the new value.
	 */
	private static void saveFavorites(ArrayList<AwesomeFavorite> favorites) {
		com.google.gson.Gson g = new com.google.gson.Gson();
		SharedPreferences prefs = ReseplanerarenApplication.getAppContext().getSharedPreferences("favorites", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("favorites", g.toJson(favorites));
		prefsEditor.apply();
	}

	/**
	 * Indexes refer to the loaded list; e.g. [A,B,C] with from 0 and to 2: removal gives [B,C],
	 * then adding at 2 gives [B,C,A]. An index out of range throws IndexOutOfBoundsException.
	 */
	public static void moveFavorite(int from, int to) {
		ArrayList<AwesomeFavorite> favorites = loadFavorites();
		AwesomeFavorite item = favorites.get(from);
		favorites.remove(from);
		favorites.add(to, item);
		saveFavorites(favorites);
	}
	
}
