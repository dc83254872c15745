/*
 * Draws a bitmap scaled into a square centred in the view, optionally crossed out by a red
 * diagonal line. onMeasure shrinks the view to a square, onSizeChanged and setImageBitmap compute
 * the destination square, and onDraw paints the bitmap plus the line once setDisabled(true) has
 * been called.
 */
package se.cytatia.bim.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class AztecImageView extends View {

	private static final boolean DEBUG = false;
	private static final String TAG = AztecImageView.class.getSimpleName();

	private Bitmap mSrcBitmap;
	private Rect mSrcRect;
	private Rect mDstRect = new Rect();
	private Paint mDisabledPaint;
	private static final int DISABLED_STROKE_DP_SIZE = 5;
	private boolean mDisabled;

	private Paint mBitmapPaint = new Paint();

	public AztecImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBitmapPaint.setAntiAlias(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mSrcBitmap != null) {
			// mDstRect is filled in onSizeChanged, or in setImageBitmap once the view has a size.
			canvas.drawBitmap(mSrcBitmap, mSrcRect, mDstRect, mBitmapPaint);
		}
		if (mDisabled) {
			// The line runs from the bottom-left corner to the top-right corner of the whole
			// canvas.
			canvas.drawLine(0, canvas.getHeight(), canvas.getWidth(), 0, mDisabledPaint);
		}
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		// will make our view square, i.e. width and height
		// equals
		int measuredWidth = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();
		int minSize = Math.min(measuredWidth, measuredHeight);
		setMeasuredDimension(minSize, minSize);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mSrcBitmap != null) {
			int minSize = Math.min(w, h);
			mDstRect.set(0, 0, minSize, minSize);
			// With w=300 and h=200, minSize is 200 and the offset is (50, 0), so the bitmap fills
			// x 50..250 and y 0..200.
			mDstRect.offset((w - minSize) / 2, (h - minSize) / 2);
		}
	}

	public void setDisabled(boolean disabled) {
		this.mDisabled = disabled;
		// The paint is built only on the first call, so later calls just toggle the flag. onDraw
		// reads the paint only when mDisabled is true, and only this method sets that flag.
		if (mDisabledPaint == null) {
			mDisabledPaint = new Paint();
			mDisabledPaint.setAntiAlias(true);
			float scale = getResources().getDisplayMetrics().density;
			mDisabledPaint.setStrokeWidth(Math.round(DISABLED_STROKE_DP_SIZE * scale));
			mDisabledPaint.setColor(Color.RED);
		}
	}

	public void setImageBitmap(Bitmap bmp) {
		this.mSrcBitmap = bmp;
		if (bmp != null) {
			mSrcRect = new Rect(0, 0, this.mSrcBitmap.getWidth(), this.mSrcBitmap.getHeight());
			// Called with the current size so mDstRect is recomputed for the new bitmap without
			// waiting for a layout change. Before layout, getWidth() is 0, so the rect stays empty
			// until the real onSizeChanged runs.
			onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
		}
		invalidate();
	}
}
