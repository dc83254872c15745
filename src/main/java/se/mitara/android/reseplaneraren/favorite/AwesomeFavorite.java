/*
 * Holds one saved journey favorite: a from and a to Point, plus the search options chosen with
 * them and a subtitle. It is Serializable so FavoritesActivity can put it in an Intent extra, and
 * FavoriteStore writes lists of it as JSON through Gson, which reads and writes these
 * package-private fields by reflection. Equality looks only at the effective traffic sum and the
 * two points. getTitle and getSubtitle read localized strings through
 * ReseplanerarenApplication.getAppContext().
 */
package se.mitara.android.reseplaneraren.favorite;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.AppSettings;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.ble.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Point;

/**
 * A favorite contains two points, a from-point and a to-point
 */
public class AwesomeFavorite implements Serializable {

	Point fromPoint;
	Point toPoint;
	/**
	 * checked and total are filled from NewFavoriteFragment's selectionFlag and selectionCount
	 * when a favorite is created there.
	 */
	int checked;
	int total;
	int trafficSum = 0;
	String subtitle = "";
	/**
	 * priority and the three fields below stay 0 when the six-argument constructor is used, as
	 * FavoriteStore does for converted favorites.
	 */
	int priority = 0;
    int changeTime = 0;
    int changeStop = 0;
	int walkingSpeed = 0;
	
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AwesomeFavorite) {
			AwesomeFavorite other = (AwesomeFavorite) o;
			if (this.getTrafficSum() == other.getTrafficSum() && this.fromPoint.equals(other.fromPoint) && this.toPoint
					.equals(other.toPoint)) {
				return true;
			}

		}
		// Reached for other types and for favorites that differ; Object.equals then matches only
		// the same instance.
		return super.equals(o);
	}
	
	
	public AwesomeFavorite(Point fromPoint, Point toPoint, int trafficSum, int checked, int total, String subtitle) {
		this.fromPoint = fromPoint;
		this.toPoint = toPoint;
		this.trafficSum = trafficSum;
		this.checked = checked;
		this.total = total;
        this.subtitle = subtitle;
	}

    public AwesomeFavorite(Point fromPoint, Point toPoint, int trafficSum, int checked, int total, String subtitle, int priority, int changeTime, int changeStop, int walkingSpeed) {
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        this.trafficSum = trafficSum;
        this.checked = checked;
        this.total = total;
        this.subtitle = subtitle;
        this.priority = priority;
        this.changeTime = changeTime;
        this.changeStop = changeStop;
        this.walkingSpeed = walkingSpeed;
    }

	public int getChangeStop() {
		return changeStop;
	}

	public int getChangeTime() {
		return changeTime;
	}


	public int getChecked() {
		return checked;
	}


	public Point getFromPoint() {
		return fromPoint;
	}


	public int getPriority() {
		return priority;
	}


	public String getSubtitle()
	{
		// A null or empty subtitle shows the default subtitle string instead; FavoriteStore's
		// key-letter reader stores null here.
		if (subtitle == null || subtitle.length() == 0) {
			return ReseplanerarenApplication.getAppContext().getString(R.string.favorite_default_subtitle);
		} else {
			return subtitle;
		}
	}

    public String getTitle() {
        Context appContext = ReseplanerarenApplication.getAppContext();
        // Builds two lines: the from label and name, a newline, then the to label and name; both
        // points must be non-null.
        String title = appContext.getString(R.string.from) + ": " +  fromPoint.name + "\n";
        title += appContext.getString(R.string.to) + ": " + toPoint.name;
        return title;
    }

	public Point getToPoint() {
		return toPoint;
	}


	public int getTotal() {
		return total;
	}

	public int getTrafficSum() {
		// A stored value equal to the version code is treated as zero
		if (trafficSum == AppSettings.getVersionCode()) {
			return 0;
		}
		return trafficSum;
	}

	public int getWalkingSpeed() {
		return walkingSpeed;
	}

	public void setChangeStop(int changeStop) {
		this.changeStop = changeStop;
	}


	public void setChangeTime(int changeTime) {
		this.changeTime = changeTime;
	}


	public void setChecked(int checked) {
		this.checked = checked;
	}


	public void setFromPoint(Point fromPoint) {
		this.fromPoint = fromPoint;
	}


	public void setPriority(int priority) {
		this.priority = priority;
	}


	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}


	public void setToPoint(Point toPoint) {
		this.toPoint = toPoint;
	}


	public void setTotal(int total) {
		this.total = total;
	}


	public void setTrafficSum(int trafficSum) {
		this.trafficSum = trafficSum;
	}


	public void setWalkingSpeed(int walkingSpeed) {
		this.walkingSpeed = walkingSpeed;
	}


	/**
	 * Exchanges the points on this instance in place, so every holder of the reference sees the
	 * reversed trip.
	 */
	public void swap() {
		Point oldFrom = fromPoint;
		fromPoint = toPoint;
		toPoint = oldFrom;
	}

	@Override
	public String toString() {
		// Gives the from name, " - ", then the to name, e.g. "A - B".
		return fromPoint.name + " - " + toPoint.name;
	}

}
