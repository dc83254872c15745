package se.mitara.android.reseplaneraren.push;

import android.content.Context;

import java.io.Serializable;

/**
 * A row of PushListAdapter: a subscription or one line of a subscription.
 */
public abstract class PushEntry implements Serializable {

	public abstract String getTitle();

	public abstract String getFrom(Context context);

	public abstract String getTo(Context context);

	public abstract String getSubtitle(Context context);
}
