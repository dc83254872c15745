/*
 * Variant of PushListAdapter whose delete icon removes a single line and whose rows cannot be
 * selected.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class PushDetailListAdapter extends PushListAdapter {
	
	public PushDetailListAdapter(Context context, ArrayList<? extends PushEntry> items) {
		super(context, items);
	}

	@Override
	protected void attachClickListener(View view) {
		View.OnClickListener listener = new RemoveLineClickListener(this);
		view.setOnClickListener(listener);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Returning false also hides each row's arrow icon, because getView shows the arrow only
		// for enabled positions.
		return false;
	}
	
	
}
