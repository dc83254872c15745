package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Stand-in for DragSortListView's DragSortController, the list's touch listener (obfuscated
 * build: c(int) drag handle id, a(boolean) remove enabled, b(boolean) sort enabled, d(int) drag
 * init mode). A touch that goes down on a row's drag handle starts a drag; lifting it over
 * another row drops the row there (DropListener.drop(from, to), positions without list
 * headers); with removing enabled, a row dragged sideways by more than half the list's width is
 * removed (RemoveListener.remove).
 */
public class DragSortController implements View.OnTouchListener {
	private final DragSortListView listView;
	private int dragHandleId;
	private boolean removeEnabled;
	private boolean sortEnabled = true;

	private int dragPosition = AdapterView.INVALID_POSITION;
	private float downX;
	private View floatView;

	public DragSortController(DragSortListView listView) {
		this.listView = listView;
	}

	public void c(int id) {
		dragHandleId = id;
	}

	public void a(boolean enabled) {
		removeEnabled = enabled;
	}

	public void b(boolean enabled) {
		sortEnabled = enabled;
	}

	/** Only "on down" (0), the mode the app sets, is played: a drag starts when the handle is touched. */
	public void d(int mode) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dragPosition = AdapterView.INVALID_POSITION;
				if (!listView.isDragEnabled() || !(sortEnabled || removeEnabled)) {
					return false;
				}
				int position = listView.pointToPosition(x, y);
				if (!isDataPosition(position) || !onDragHandle(position, x, y)) {
					return false;
				}
				dragPosition = position;
				downX = event.getX();
				if (listView.getFloatViewManager() != null) {
					floatView = listView.getFloatViewManager().onCreateFloatView(position);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				return dragPosition != AdapterView.INVALID_POSITION;
			case MotionEvent.ACTION_UP:
				if (dragPosition == AdapterView.INVALID_POSITION) {
					return false;
				}
				int from = dragPosition - listView.getHeaderViewsCount();
				endDrag();
				if (removeEnabled && Math.abs(event.getX() - downX) > listView.getWidth() / 2f) {
					if (listView.getRemoveListener() != null) {
						listView.getRemoveListener().remove(from);
					}
				} else if (sortEnabled) {
					int to = dropPosition(y) - listView.getHeaderViewsCount();
					if (to != from && listView.getDropListener() != null) {
						listView.getDropListener().drop(from, to);
					}
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragPosition == AdapterView.INVALID_POSITION) {
					return false;
				}
				endDrag();
				return true;
			default:
				return dragPosition != AdapterView.INVALID_POSITION;
		}
	}

	private void endDrag() {
		if (listView.getFloatViewManager() != null) {
			listView.getFloatViewManager().onDestroyFloatView(floatView);
		}
		floatView = null;
		dragPosition = AdapterView.INVALID_POSITION;
	}

	private boolean isDataPosition(int position) {
		return position != AdapterView.INVALID_POSITION && position >= listView.getHeaderViewsCount()
				&& position < listView.getCount() - listView.getFooterViewsCount();
	}

	/** Whether (x, y) of the list lies on the handle of the row at position (the whole row without a handle id). */
	private boolean onDragHandle(int position, int x, int y) {
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
		if (handle == null || handle.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		((ViewGroup) listView).offsetDescendantRectToMyCoords(handle, rect);
		return rect.contains(x, y);
	}

	/** The data row under y, kept within the first and the last data row. */
	private int dropPosition(int y) {
		int first = listView.getHeaderViewsCount();
		int last = listView.getCount() - listView.getFooterViewsCount() - 1;
		int position = listView.pointToPosition(listView.getWidth() / 2, y);
		if (position == AdapterView.INVALID_POSITION) {
			// above the first shown row or below the last one
			position = y < 0 || (listView.getChildCount() > 0 && y < listView.getChildAt(0).getTop())
					? listView.getFirstVisiblePosition() : listView.getLastVisiblePosition();
		}
		return Math.max(first, Math.min(last, position));
	}
}
