package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * The favorite of the old storage (the Java-serialized file "favorites"). Kept under this name and
 * with these fields so that old files stay readable; FavoriteStore moves them to AwesomeFavorite.
 */
public class Favorite implements Serializable {
	Point fromPoint;
	Point toPoint;

	public Favorite(Point fromPoint, Point toPoint) {
		this.fromPoint = fromPoint;
		this.toPoint = toPoint;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Favorite) {
			Favorite other = (Favorite) o;
			// Both points must match in order. A null fromPoint throws NullPointerException.
			return this.fromPoint.equals(other.fromPoint) && this.toPoint.equals(other.toPoint);
		}
		return super.equals(o);
	}
}
