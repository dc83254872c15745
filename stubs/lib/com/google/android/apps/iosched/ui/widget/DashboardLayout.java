package com.google.android.apps.iosched.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the dashboard widget of the Google I/O app: lays its visible children out in an
 * even grid. The column count is the one that lets the largest child fit its cell best (fewer
 * empty cells on a tie; with no height given, as many columns as fit); every child gets the size of the largest child (at most a cell) and is
 * centred in its cell.
 */
public class DashboardLayout extends ViewGroup {
	private int columns = 1;
	private int rows = 1;
	private int childWidth;
	private int childHeight;

	public DashboardLayout(Context context) {
		super(context);
	}

	public DashboardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int availableW = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		boolean heightKnown = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
		int availableH = Math.max(0, height - getPaddingTop() - getPaddingBottom());

		// the largest visible child
		int maxW = 1;
		int maxH = 1;
		int visible = 0;
		int childSpecW = MeasureSpec.makeMeasureSpec(availableW, MeasureSpec.AT_MOST);
		int childSpecH = heightKnown ? MeasureSpec.makeMeasureSpec(availableH, MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			visible++;
			child.measure(childSpecW, childSpecH);
			maxW = Math.max(maxW, child.getMeasuredWidth());
			maxH = Math.max(maxH, child.getMeasuredHeight());
		}

		// the grid where the largest child fits its cell best
		columns = 1;
		rows = Math.max(1, visible);
		if (visible > 0 && !heightKnown) {
			// as many columns as fit side by side, spread evenly over the rows
			columns = Math.max(1, Math.min(visible, availableW / maxW));
			rows = (visible + columns - 1) / columns;
			columns = (visible + rows - 1) / rows;
		} else if (visible > 0) {
			double bestScore = -1;
			int bestEmpty = Integer.MAX_VALUE;
			for (int c = 1; c <= visible; c++) {
				int r = (visible + c - 1) / c;
				double score = Math.min(availableW / (double) c / maxW, availableH / (double) r / maxH);
				int empty = r * c - visible;
				if (score > bestScore + 1e-9 || (Math.abs(score - bestScore) <= 1e-9 && empty < bestEmpty)) {
					bestScore = score;
					bestEmpty = empty;
					columns = c;
					rows = r;
				}
			}
		}
		int cellW = availableW / columns;
		int cellH = heightKnown ? availableH / rows : maxH;
		childWidth = Math.min(maxW, cellW);
		childHeight = Math.min(maxH, cellH);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
			}
		}
		int measuredH = heightKnown && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? height
				: Math.min(heightKnown ? height : Integer.MAX_VALUE,
						rows * cellH + getPaddingTop() + getPaddingBottom());
		setMeasuredDimension(width, measuredH);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int availableW = r - l - getPaddingLeft() - getPaddingRight();
		int availableH = b - t - getPaddingTop() - getPaddingBottom();
		int cellW = availableW / columns;
		int cellH = availableH / rows;
		int index = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int col = index % columns;
			int row = index / columns;
			int left = getPaddingLeft() + col * cellW + (cellW - childWidth) / 2;
			int top = getPaddingTop() + row * cellH + (cellH - childHeight) / 2;
			child.layout(left, top, left + childWidth, top + childHeight);
			index++;
		}
	}
}
