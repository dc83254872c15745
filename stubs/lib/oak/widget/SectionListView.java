package oak.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the "oak" library's SectionListView: a ListView with a pinned section header.
 * The header view given to setPinnedHeaderView is drawn over the top of the list for the section
 * of the first shown data row, configured by an adapter that is a PinnedHeaderAdapter; the next
 * section's first row pushes it up.
 */
public class SectionListView extends ListView {

	/** What the list asks of its adapter for the pinned header. */
	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		/** One of the PINNED_HEADER_ states for the data row at position. */
		int getPinnedHeaderState(int position);

		/** Sets up the header view for the section of the data row at position. */
		void configureHeaderView(View header, int position, int state);
	}

	private View pinnedHeader;
	private PinnedHeaderAdapter pinnedHeaderAdapter;
	private boolean pinnedHeaderShown;
	private int pinnedHeaderOffset;

	public SectionListView(Context context) {
		super(context);
	}

	public SectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		pinnedHeader = view;
		if (view != null) {
			if (view.getLayoutParams() == null) {
				view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			// a faded top edge would show through the header
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		pinnedHeaderAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configurePinnedHeader();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		configurePinnedHeader();
		if (pinnedHeaderShown) {
			int saved = canvas.save();
			canvas.translate(0, pinnedHeaderOffset);
			pinnedHeader.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	private void configurePinnedHeader() {
		pinnedHeaderShown = false;
		if (pinnedHeader == null || pinnedHeaderAdapter == null || getChildCount() == 0) {
			return;
		}
		// the data row at the top; none while a list header or a footer is there
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			return;
		}
		int state = pinnedHeaderAdapter.getPinnedHeaderState(position);
		if (state == PinnedHeaderAdapter.PINNED_HEADER_GONE) {
			return;
		}
		pinnedHeaderAdapter.configureHeaderView(pinnedHeader, position, state);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		pinnedHeader.layout(getPaddingLeft(), 0, getPaddingLeft() + width, pinnedHeader.getMeasuredHeight());
		pinnedHeaderOffset = 0;
		if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP) {
			int bottom = getChildAt(0).getBottom();
			if (bottom < pinnedHeader.getMeasuredHeight()) {
				pinnedHeaderOffset = bottom - pinnedHeader.getMeasuredHeight();
			}
		}
		pinnedHeaderShown = true;
	}
}
