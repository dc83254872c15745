/*
 * Draws a countdown as a ring at the right edge, a filled pie slice that grows clockwise from the
 * top, and the remaining time as HH:MM:SS text at the left. uppdateCountDownTime seeds the
 * remaining millis and the degrees per second. Each updatePhysics call after that moves the state
 * one second on, and once the sweep completes or the time runs out it switches to a red cancelled
 * look and reports to the listener. setCalbackListener must be called first, because updatePhysics
 * calls the listener without a null check.
 */
package se.cytatia.bim.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.GUIUtils;

public class TicketValidTimerView extends View {

	private Paint paint;

	private OnBimTimer listener;

	private Typeface faceArial;

	private int textSize = 0;

	private float circleRadius = 0;

	private float circlePaddingRight = 0;

	private int circleBorderColor = 0xffcecece;

	private int circleBorderColorMarked = 0xffcecece;

	private float circleStrokeWidth = 0;

	private float textPaddingLeft = 0;

	private int color_2 = Color.BLACK;

	private float angle = 0;

	long defaultVlaidTime;

	private Context context;

	public TicketValidTimerView(final Context context, final AttributeSet att) {
		super(context, att);
		this.context = context;
		init();

	}

	/**
	 * Uses the same bounding square as the ring in drawBackground. Start angle 270 is twelve
	 * o'clock on Android, and useCenter=true fills a pie wedge rather than a thin arc.
	 */
	private void drawArc(final Canvas canvas) {
		if (!isCanceled) {

			RectF oval = new RectF();
			// set oval for arcthe whole width substract by the right padding of
			// the circle
			// substract by the width of the riight padding
			float rightP = getWidth() - circleRadius * 2 - circlePaddingRight;
			// the top of the circle
			float topP = getHeight() / 2 - circleRadius;
			// the bottom of the circle
			float bottomP = getHeight() / 2 + circleRadius;
			// the right
			float rightB = getWidth() - circlePaddingRight;

			oval.set(rightP, topP, rightB, bottomP);

			paint.setColor(circleBorderColorMarked);
			paint.setStrokeWidth(circleStrokeWidth);
			paint.setAntiAlias(true);
			paint.setStyle(Style.FILL);
			paint.setAlpha(255);

			canvas.drawArc(oval, 270, angle, true, paint);
		}
	}

	private void drawBackground(final Canvas canvas) {
		paint.setColor(circleBorderColor);
		paint.setAlpha(255);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(circleStrokeWidth);
		paint.setAntiAlias(true);
		canvas.drawCircle(getWidth() - circleRadius - circlePaddingRight, getHeight() / 2, circleRadius, paint);

		// Draw a diagonal line through the circle if canceled.
		if (isCanceled) {
			// Dividing by the square root of 2 puts both ends of the cancel line on the ring at 45
			// degrees. With a radius of 18 px, for example, each end is offset about 12.7 px on
			// both axes.
			float tempR = (float) (circleRadius / Math.sqrt(2));
			float centerX = getWidth() - circleRadius - circlePaddingRight;
			float centerY = getHeight() / 2;
			canvas.drawLine(centerX - tempR, centerY - tempR, centerX + tempR, centerY + tempR, paint);
		}

	}

	private void drawTime(final Canvas canvas) {

		if (isCanceled) {
			paint.setColor(getResources().getColor(R.color.red_ffc8272f));
		}
		else {
			paint.setColor(color_2);
		}
		paint.setAlpha(255);
		paint.setStyle(Style.FILL);
		paint.setTextSize(textSize);
		paint.setTypeface(faceArial);
		paint.setAntiAlias(true);

		// Because textSize is an int, textSize / 3 is integer division. Adding it to half the
		// height moves the baseline down so the digits look roughly vertically centred.
		canvas.drawText(timeStat(), textPaddingLeft, getHeight() / 2 + textSize / 3, paint);

	}

	private void init() {
		paint = new Paint();

		// i modify text depending if it on tablet or not.
		// also look at density
		boolean isTablet = GUIUtils.isTablet((Activity) context);

		int textTempSize_PX = 0;

		float textPadding_DP = 0;
		float circlePadding_DP = 0;

		if (isTablet) {
			textTempSize_PX = 34;
			textPadding_DP = 10;
			circlePadding_DP = 10;// dp
		}
		else {
			if (context.getResources().getDisplayMetrics().density >= 2.0) {
				textTempSize_PX = 34;
				textPadding_DP = 10;
				circlePadding_DP = 10;// dp
			}
			else {
				textTempSize_PX = 30;
				textPadding_DP = 5;
				circlePadding_DP = 5;// dp
			}
		}

		textSize = GUIUtils.getPixels(TypedValue.COMPLEX_UNIT_SP, textTempSize_PX);
		faceArial = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/arial.ttf");
		circleRadius = GUIUtils.convertDpToPixel(18, context);
		circleStrokeWidth = GUIUtils.convertDpToPixel(3, context);
		circlePaddingRight = GUIUtils.convertDpToPixel(circlePadding_DP, context);
		textPaddingLeft = GUIUtils.convertDpToPixel(textPadding_DP, context);
	}

	private String timeStat() {

		// Returns "00:00:00" before the first uppdateCountDownTime call and after cancellation, so
		// negative remaining time is never formatted. Hours are not capped: 3723000 ms gives
		// "01:02:03", and 100 hours or more prints three hour digits.
		if (!isCanceled & isIniated) {
			long hours = millisUntilFinished / (3600 * 1000);
			long minutes = millisUntilFinished % (3600 * 1000) / (1000 * 60);
			long sec = millisUntilFinished % (3600 * 1000) % (1000 * 60) / 1000;
			String stH = String.valueOf(hours);
			String stM = String.valueOf(minutes);
			String stS = String.valueOf(sec);
			String timeNow = "";
			if (hours < 10) {// hours
				stH = "0" + stH;
			}
			if (minutes < 10) {// min
				stM = "0" + stM;
			}
			if (sec < 10) {
				stS = "0" + stS;
			}
			timeNow = stH + ":" + stM + ":" + stS;
			return timeNow;
		}
		else {
			return "00:00:00";
		}
	}

	/**
	 * Returns how long we have left of the valid time.
	 * 
	 * @return
	 */
	public long getCurentTimerValue() {
		return millisUntilFinished;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBackground(canvas);
		drawArc(canvas);
		drawTime(canvas);
	}

	public void setCalbackListener(OnBimTimer listener) {
		this.listener = listener;
	}

	long millisUntilFinished;

	private boolean isCanceled = false;

	private boolean isIniated = false;

	public void updatePhysics() {
		// Expiry fires when the sweep reaches 360 degrees, or when time is up and the sweep is
		// already past 300 degrees, which tolerates rounding in angelPerSecond. Setting isCanceled
		// makes this fire only once until the next uppdateCountDownTime call.
		if (!isCanceled && (angle >= 360 || (millisUntilFinished <= 0 && angle > 300))) {
			circleBorderColor = getResources().getColor(R.color.red_ffc8272f);
			circleStrokeWidth = GUIUtils.convertDpToPixel(4, context);
			isCanceled = true;
			listener.onElapsedTime();
		}
		else if (millisUntilFinished >= 0) {
			angle += angelPerSecond;
		}

		// This check runs again on every call, cancelled or not, so once the remaining time passes
		// the negative threshold, onElapsedAnimationTime is called on each later tick.
		if (millisUntilFinished <= -BimConstants.getInstance().getTimeToAnimateTemplateAfterExpirationMillis()) {
			listener.onElapsedAnimationTime();
		}

		if (isIniated) {
			millisUntilFinished -= 1000;
		}
	}

	float angelPerSecond = 0;

	/**
	 * Do calc to see how many deg gets one step. 0-360deg / totalNrOfSeconds(seconds of some input).
	 * 
	 * @param millisInFuture
	 * @param untilFinished
	 */
	public void uppdateCountDownTime(final long millisInFuture, final long untilFinished) {
		// We need to update time.
		this.millisUntilFinished = untilFinished;
		// The subtraction and division are done in long arithmetic, so partial seconds are dropped
		// before the float conversion. For example, 3600000 total and 3540000 left gives 60
		// seconds, 0.1 degrees per second and a starting angle of 6.1. The updatePhysics call
		// below then makes it 6.2 and leaves 3539000 ms.
		float seconds = (millisInFuture - untilFinished) / 1000;
		angelPerSecond = 360f / (millisInFuture / 1000f);
		angle = angelPerSecond + seconds * angelPerSecond;
		isCanceled = false;
		isIniated = true;

		updatePhysics();

	}
}
