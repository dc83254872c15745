/*
 * Unlike the library's map view, which draws tiles and lets the user pan and zoom, this view has
 * no tiles and no gestures, so the visible area changes only through moveCamera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/**
 * Stand-in for Google Play services maps: the plain view that SupportMapFragment shows for its
 * GoogleMap. No tiles: a plain background, the polylines drawn on it, each marker a small
 * labelled dot view, and the info window a view above its marker.
 */
class MapSurface extends FrameLayout {
	GoogleMap map;
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private InfoWindowFrame infoWindow;
	private float lastX = -1;
	private float lastY = -1;

	MapSurface(Context context) {
		super(context);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE6, 0xEE, 0xDC));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		setContentDescription("map");
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.onMapTapped(touchPoint());
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				map.onMapLongPressed(touchPoint());
				return true;
			}
		});
	}

	/** Where the last touch went down, or the centre when the view was clicked without one. */
	private LatLng touchPoint() {
		if (lastX < 0 || lastY < 0) {
			return map.fromScreen(getWidth() / 2f, getHeight() / 2f);
		}
		return map.fromScreen(lastX, lastY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		boolean handled = super.performClick();
		lastX = lastY = -1;
		return handled;
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/**
	 * Each marker shows as a dot in its icon's hue with its title as text beside it, where the
	 * library draws a pin and keeps the title for the info window.
	 */
	void addMarkerView(final Marker marker) {
		TextView view = new TextView(getContext());
		view.setTag(marker);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		view.setTextColor(Color.BLACK);
		ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		dot.getPaint().setColor(Color.HSVToColor(new float[] { marker.getIcon().getHue(), 1f, 0.85f }));
		dot.setIntrinsicWidth(dp(14));
		dot.setIntrinsicHeight(dp(14));
		view.setCompoundDrawablesWithIntrinsicBounds(dot, null, null, null);
		view.setCompoundDrawablePadding(dp(2));
		view.setClickable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.onMarkerTapped(marker);
			}
		});
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		updateMarkerView(marker);
	}

	void updateMarkerView(Marker marker) {
		View view = findViewWithTag(marker);
		if (view instanceof TextView) {
			((TextView) view).setText(marker.getTitle() != null ? marker.getTitle() : "");
		}
		requestLayout();
	}

	void removeMarkerView(Marker marker) {
		View view = findViewWithTag(marker);
		if (view != null) {
			removeView(view);
		}
	}

	View defaultInfoContents(Marker marker) {
		LinearLayout contents = new LinearLayout(getContext());
		contents.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(getContext());
		title.setText(marker.getTitle());
		title.setTextColor(Color.BLACK);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		contents.addView(title);
		if (marker.getSnippet() != null) {
			TextView snippet = new TextView(getContext());
			snippet.setText(marker.getSnippet());
			snippet.setTextColor(Color.DKGRAY);
			contents.addView(snippet);
		}
		return contents;
	}

	void showInfoWindow(View window, boolean contentsOnly) {
		hideInfoWindow();
		infoWindow = new InfoWindowFrame(getContext());
		if (contentsOnly) {
			infoWindow.setBackgroundColor(Color.WHITE);
			infoWindow.setPadding(dp(8), dp(6), dp(8), dp(6));
		}
		if (window.getParent() instanceof android.view.ViewGroup) {
			((android.view.ViewGroup) window.getParent()).removeView(window);
		}
		infoWindow.addView(window);
		addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	void hideInfoWindow() {
		if (infoWindow != null) {
			removeView(infoWindow);
			infoWindow = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (child.getTag() instanceof Marker) {
				// the dot's centre sits on the marker's position
				float[] xy = map.toScreen(((Marker) child.getTag()).getPosition());
				int x = Math.round(xy[0]) - dp(7);
				int y = Math.round(xy[1]) - h / 2;
				child.layout(x, y, x + w, y + h);
			} else if (child == infoWindow && map.infoWindowMarker != null) {
				// above the marker, kept inside the view
				float[] xy = map.toScreen(map.infoWindowMarker.getPosition());
				int x = Math.max(0, Math.min(width - w, Math.round(xy[0]) - w / 2));
				int y = Math.max(0, Math.round(xy[1]) - h - dp(10));
				child.layout(x, y, x + w, y + h);
			} else {
				child.layout(0, 0, w, h);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		requestLayout();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Polyline line : map.polylines) {
			Path path = new Path();
			boolean first = true;
			for (LatLng point : line.getPoints()) {
				float[] xy = map.toScreen(point);
				if (first) {
					path.moveTo(xy[0], xy[1]);
					first = false;
				} else {
					path.lineTo(xy[0], xy[1]);
				}
			}
			linePaint.setColor(line.getColor());
			// Every polyline is stroked 8 dp wide, whereas the library draws each at its own
			// width, 10 pixels by default.
			linePaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
			canvas.drawPath(path, linePaint);
		}
	}

	/** The info window: one tap target, as the library draws it as one picture. */
	private class InfoWindowFrame extends FrameLayout {
		InfoWindowFrame(Context context) {
			super(context);
			setContentDescription("info window");
			setClickable(true);
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onInfoWindowTapped();
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}
	}
}
