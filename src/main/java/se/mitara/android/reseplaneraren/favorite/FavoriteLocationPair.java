/*
 * Pairs two PlacePoint values as a from and a to location, with equality on both points in order
 * and a swap that reverses the direction in place.
 */
package se.mitara.android.reseplaneraren.favorite;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.travelplan.poi.PlacePoint;

public class FavoriteLocationPair implements Serializable {
	/**
	 * Fixed so Java serialization still reads stored instances after compatible class changes.
	 */
	static final long serialVersionUID = 8887067754795354979L;
	PlacePoint fromPoint;
	PlacePoint toPoint;
	
	
	@Override
	public boolean equals(Object o) {
		// Order matters: A-B does not equal B-A; a null fromPoint or toPoint throws
		// NullPointerException.
		if (o instanceof FavoriteLocationPair) {
			FavoriteLocationPair other = (FavoriteLocationPair) o;
			return (this.fromPoint.equals(other.fromPoint) && this.toPoint
					.equals(other.toPoint));

		}
		return super.equals(o);
	}
	
	public FavoriteLocationPair(PlacePoint fromPoint, PlacePoint toPoint) {
		this.fromPoint = fromPoint;
		this.toPoint = toPoint;
	}

	public PlacePoint getFromPoint() {
		return fromPoint;
	}

	public PlacePoint getToPoint() {
		return toPoint;
	}

	public void setFromPoint(PlacePoint fromPoint) {
		this.fromPoint = fromPoint;
	}

	public void setToPoint(PlacePoint toPoint) {
		this.toPoint = toPoint;
	}

	public void swap() {
		PlacePoint oldFrom = fromPoint;
		fromPoint = toPoint;
		toPoint = oldFrom;
	}

	@Override
	public String toString() {
		// Shows the two points' type fields, not their names.
		return this.fromPoint.type+" - "+this.toPoint.type;
	}

}
