/*
 * Draws a ticket id in white, right-aligned near the bottom-right corner of the view, in a font
 * loaded from an asset. On non-tablet screens with density above 1.5, a translucent black outline
 * is drawn first. Both paints are reconfigured on every onDraw call.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.util.GUIUtils;

public class TextViewStrokeCustom extends View {

	Paint strokePaint = new Paint();
	Paint textPaint = new Paint();
	/**
	 * Each instance loads its own copy of the typeface when it is constructed.
	 */
	Typeface face = Typeface.createFromAsset(getResources().getAssets(), "fonts/ocrb.ttf");
	private String ticketId = "";	
	private final int TEXT_SIZE_IN_SP = 15;
	private float marginRight = 2;
	private Context context;
	 

	public TextViewStrokeCustom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public TextViewStrokeCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TextViewStrokeCustom(Context context) {
		super(context);
		this.context = context;
	}

	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline density, so 2 dp becomes 4 px on a 320 dpi screen.
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Method to convert sp to pixel values, use this in strokePaint.setTextSize in for having same font size on different platforms. 
	 * {@link TypedValue#applyDimension(int, float, DisplayMetrics)} 
	 */
	int getPixels(int unit, float size) {
	    return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int height = this.getHeight();
		int width = this.getWidth();
		
		// This recomputes the margin in dp on each draw, replacing the field's initial value of 2.
		marginRight = GUIUtils.convertDpToPixel(2, context);
		strokePaint.setARGB(100, 0, 0, 0);
		strokePaint.setTextAlign(Paint.Align.RIGHT);
		// Unit 2 is TypedValue.COMPLEX_UNIT_SP, so 15 sp at font scale 1.0 and density 2.0 gives
		// 30 px. The conversion uses system metrics rather than the view's context.
		strokePaint.setTextSize(getPixels(2, TEXT_SIZE_IN_SP));
		strokePaint.setTypeface(face);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(5);

		textPaint.setARGB(255, 255, 255, 255);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setTextSize(getPixels(2, TEXT_SIZE_IN_SP));
		textPaint.setTypeface(face);

		float textSize = textPaint.getTextSize();
		
		// The cast assumes the view's context is an Activity. The outline is drawn before the
		// white fill, so the fill sits on top of it.
		if(!GUIUtils.isTablet((Activity)context)){
			if(this.context.getResources().getDisplayMetrics().density > 1.5){
				// With RIGHT alignment, x is where the text ends. For example, width 400, textSize
				// 30 and marginRight 4 give x = 374. The baseline sits textSize/2 above the bottom
				// edge.
				canvas.drawText(ticketId, width - textSize + marginRight, height - (textSize/2), strokePaint);
			} 
		}
		canvas.drawText(ticketId, width - textSize + marginRight, height- (textSize/2), textPaint);
		

	}
	
	public void setTicketId(String ticketId){
		// No invalidate is requested, so the new id appears only on the next redraw.
		this.ticketId = ticketId;
	}

}
