/*
 * Captures ArrayList<AwesomeFavorite> so Gson can parse the stored favorites list.
 */
package se.mitara.android.reseplaneraren.favorite;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

final class FavoriteListType extends TypeToken<ArrayList<AwesomeFavorite>> {}
