package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView (com.mobeta.android.dslv): a plain working ListView whose rows
 * can be dragged by their handle (see DragSortController, its touch listener). A finished drag
 * calls the DropListener with the row's old and new position, a row swiped away sideways the
 * RemoveListener; while a row is dragged the FloatViewManager marks it.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/** Marks the row being dragged, and unmarks it when the drag ends. */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDestroyFloatView(View floatView);
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private FloatViewManager floatViewManager;
	private boolean dragEnabled = true;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		floatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	DropListener getDropListener() {
		return dropListener;
	}

	RemoveListener getRemoveListener() {
		return removeListener;
	}

	FloatViewManager getFloatViewManager() {
		return floatViewManager;
	}
}
