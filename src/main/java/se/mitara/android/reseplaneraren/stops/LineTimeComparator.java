package se.mitara.android.reseplaneraren.stops;

import java.util.Comparator;

import se.mitara.android.reseplaneraren.travelplan.xml.Line;

/**
 * Compares lines according to their time difference in minutes
 */
class LineTimeComparator implements
Comparator<Line> {
	final StopsFetchTask owner;

	LineTimeComparator(StopsFetchTask t) {
		owner = t;
	}

	@Override
	public int compare(Line first, Line second) {
		// Ascending by minutes: a line due in 2 minutes sorts before one due in 10.
		return new Integer(first.getTimeDiffInMinutes()).compareTo(new Integer(
                second.getTimeDiffInMinutes()));
	}
}
