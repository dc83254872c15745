package com.mobeta.android.dslv;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView's SimpleFloatViewManager (obfuscated build: b(int) sets the
 * background colour): the dragged row takes that colour until the drag ends.
 */
public class SimpleFloatViewManager implements DragSortListView.FloatViewManager {
	private final ListView listView;
	private int backgroundColor = 0xff000000;
	private Drawable savedBackground;

	public SimpleFloatViewManager(ListView listView) {
		this.listView = listView;
	}

	public void b(int color) {
		backgroundColor = color;
	}

	@Override
	public View onCreateFloatView(int position) {
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (row == null) {
			return null;
		}
		savedBackground = row.getBackground();
		row.setBackground(new ColorDrawable(backgroundColor));
		return row;
	}

	@Override
	public void onDestroyFloatView(View floatView) {
		if (floatView != null) {
			floatView.setBackground(savedBackground);
		}
		savedBackground = null;
	}
}
