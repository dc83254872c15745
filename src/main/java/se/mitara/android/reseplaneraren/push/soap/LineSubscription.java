/*
 * Holds one subscribed line as LineListHandler parses it: the line name is its title, and it
 * returns null for from, to and subtitle.
 */
package se.mitara.android.reseplaneraren.push.soap;

import android.content.Context;

import se.mitara.android.reseplaneraren.push.PushEntry;

public class LineSubscription extends PushEntry {
	public String lineName;
	public int id;

	@Override
	public String getTitle() {
		return lineName;
	}

	@Override
	public String getFrom(Context context) {
		return null;
	}

	@Override
	public String getTo(Context context) {
		return null;
	}

	@Override
	public String getSubtitle(Context context) {
		return null;
	}
}
