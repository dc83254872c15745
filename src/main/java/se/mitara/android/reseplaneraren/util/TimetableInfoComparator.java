/*
 * Orders timetables by name. Names that both start with a digit are compared by the number formed
 * from all their digits; all other names are compared alphabetically, ignoring case.
 */
package se.mitara.android.reseplaneraren.util;

import java.util.Comparator;

import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableInfoComparator implements Comparator<TimetableInfo> {

	@Override
	public int compare(TimetableInfo lhs, TimetableInfo rhs) {
		if (lhs.getName().matches("[0-9]+.*") && rhs.getName().matches("[0-9]+.*")) {
			try {
				// Every digit in the name is kept, so "10A" gives 10 and "1 to 2" gives 12, and
				// "4" sorts before "12". A digit string too long for an int throws, and the
				// comparison falls back to text order.
				int l = Integer.parseInt(lhs.getName().replaceAll("\\D+",""));
				int r = Integer.parseInt(rhs.getName().replaceAll("\\D+",""));
				return l - r;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		}
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}

}
