package se.cytatia.bim.ticket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;

/**
 * Loads animation of template for gui.
 *
 */
public class TicketTemplateAnimationView extends View {

	private static final boolean DEBUG = false;

	private final String TAG = TicketTemplateAnimationView.class.getSimpleName();

	private Bitmap bitmapDroid;

	/**
	 * Bound to the thread that constructs the view, so template changes posted through it run
	 * there. The weak reference keeps a queued message from holding the view alive.
	 */
	private final MyHandler mHandler = new MyHandler(this);

	private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;

	private Resources mRes;

	private boolean isInited;

	private boolean stopped;

	/** Number of frames for the animation to move one image width */
	private final int ANIMATION_SPEED_FACTOR = 33;
	private float x;
	private float y;

	private float xD;
	private float xWidth;
	private float yHeight;

	/** Number of column images needed for animation */
	private int col;

	/** Number of row images needed for animation */
	private int row;

	private float initx, inity;

	private Paint paint = new Paint();

	private int endColor;

	private int startColor;

	private float speed;

	private float moveSpeed;

	private boolean firstFrameSetUp;

	private boolean templateLoaded;

	/**
	 * Gradient runs left to right across the width: startColor up to 30%, a blend up to 70%, then
	 * endColor, clamped beyond. The colour fields are read each time the shader is rebuilt on
	 * resize, so set them before installing the drawable.
	 */
	ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {

		@Override
		public Shader resize(final int width, final int height) {
			return new LinearGradient(0, 0, width, 0, new int[] { startColor,
					endColor }, new float[] { 0.3f, 0.7f }, Shader.TileMode.CLAMP);
		}
	};

	private boolean _pause = true;
	/**
	 * True whenever the tile grid, start position and step must be recomputed on the next physics
	 * step, such as after a new template or direction.
	 */
	boolean initCoord = true;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TicketTemplateAnimationView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initCoord = true;
		mRes = context.getResources();
		this.init();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public TicketTemplateAnimationView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initCoord = true;
		mRes = context.getResources();
		this.init();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TicketTemplateAnimationView(final Context context) {
		super(context);
		initCoord = true;
		mRes = context.getResources();
		this.init();
	}

	private void init() {
		isInited = true;
		bitmapDroid = BitmapFactory.decodeResource(mRes, R.drawable.skanetrafiken_ticket_verification_arrow);
	}

	/**
	 * Set background color gradient with start and end color.
	 */
	@SuppressLint("NewApi")
	private void setBackgroundGradientColor() {
		PaintDrawable p = new PaintDrawable();
		p.setShape(new RectShape());
		p.setShaderFactory(sf);
		// setBackground only exists from API 16; older releases need setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			setBackground(p);
		}
		else {
			setBackgroundDrawable(p);
		}
	}

	/**
	 * Set new template info.
	 * 
	 * @param newTemplateInfo
	 */
	private void setNewTemplate(final TicketPattern newTemplateInfo) {
		if (newTemplateInfo != null) {
			final int[] colors = newTemplateInfo.getColors();
			// The pattern must supply at least two colours; only the first two are used.
			startColor = colors[0];
			endColor = colors[1];
			initCoord = true;
			animationDirection = newTemplateInfo.getAnimationDirection();
			setBackgroundGradientColor();
		}
		else {
			removeBackgroundColor();
		}
		// Set on the null path too, so drawing starts with the gray default even without a
		// template.
		templateLoaded = true;
	}

	/**
	 * Sets the animation.
	 * 
	 * @param canvas
	 * @param angel
	 */
	public void drawAnimation(final Canvas canvas, final int angel) {
		// Translate before rotating, so the grid turns about the moving origin (x, y) and the
		// rotation does not skew the motion.
		canvas.translate(x, y);

		canvas.rotate(angel);

		for (int k = 0; k < row; k++) {
			for (int i = 0; i < col; i++) {
				canvas.drawBitmap(bitmapDroid, i * bitmapDroid.getWidth(), k * bitmapDroid.getHeight(), paint);
			}
		}
	}

	/**
	 * This doDraw method is doing the drawing of the canvas.
	 * 
	 * @param canvas
	 *            - The canvas on which the background will be drawn
	 */
	@Override
	protected void onDraw(final Canvas canvas) {

		// Nothing is drawn until a template, or the null default, has gone through the handler.
		if (!templateLoaded) { // we have not loaded template yet.
			return;
		}

		if (!isInited) {
			init();
			isInited = true;
		}

		// Precedence is !firstFrameSetUp || (!stopped && !_pause). The first frame always computes
		// coordinates, even while paused, because _pause starts true.
		if (!firstFrameSetUp || !stopped && !_pause) {
			onPhysics();
			firstFrameSetUp = true;
		}

		onDrawAnimation(canvas);

		// Each frame schedules the next until stopAnimation. While paused, the same frame keeps
		// being redrawn.
		if (!stopped) {
			invalidate();
		}
	}

	public void onDrawAnimation(final Canvas canvas) {
		if (canvas != null) {
			drawAnimation(canvas, animationDirection.getValue());
		}
	}

	public void onPhysics() {
		physicsAnimationCalc(animationDirection, animationDirection.getValue());
	}

	public void pauseAnimation(final boolean pause) {
		_pause = pause;
	}

	/**
	 * We calculate the path depending on canvas and droid image size.
	 * 
	 * @param animationDirection
	 * @param angel
	 */
	public void physicsAnimationCalc(final AnimationDirection animationDirection, final int angel) {

		if (initCoord) {
			// we need only calculate this first time.
			xD = (float) (Math.sin(0.785398163) * bitmapDroid.getWidth());
			speed = xD / ANIMATION_SPEED_FACTOR;

			paint.setAntiAlias(true);
			// 0x26 is 38 of 255, so tiles are drawn at about 15% opacity.
			paint.setAlpha(0x26);

			// Define x- width, y- height use angel to get necessary width and
			// height for largest possible diagonal(which is the case we use the
			// hypotenuse of 45 deg.)
			xWidth = (float) (Math.sin(Math.toRadians(angel)) * this.getWidth());
			yHeight = (float) (Math.cos(Math.toRadians(angel)) * this.getHeight());

			// The grid spans twice the rotated width plus 4 spare tiles, so it still covers the
			// view after translate and rotate. For example, angle 45, view width 400 and bitmap
			// width 50 give xWidth ≈ 282.8 and col = 565 / 50 + 4 = 15. The float is truncated
			// before the integer division.
			col = (int) (Math.abs(xWidth) * 2) / bitmapDroid.getWidth() + 4;
			row = (int) (Math.abs(xWidth) * 2) / bitmapDroid.getHeight() + 4;

			switch (animationDirection) {
				case MOVE_45_DEG:
					initx = bitmapDroid.getWidth() * 3;
					inity = yHeight / 2;

					x = -initx;
					y = inity;

					break;
				case MOVE_90_DEG:
					initx = bitmapDroid.getHeight() / 3;
					inity = bitmapDroid.getWidth() * 4;

					x = -initx;
					y = inity;

					// The vertical motion steps one full bitmap width instead of the diagonal
					// share.
					xD = bitmapDroid.getWidth();
					speed = xD / ANIMATION_SPEED_FACTOR;
					break;

				case MOVE_180_DEG:
					// As in the surfaceview copy: MOVE_0_DEG mirrored, moving right to left.
					initx = bitmapDroid.getWidth() * 1.5f;
					inity = bitmapDroid.getHeight() / 2;
					x = initx;
					y = -inity;
					xD = bitmapDroid.getWidth();
					speed = xD / ANIMATION_SPEED_FACTOR;
					break;

				case MOVE_270_DEG:
					// MOVE_90_DEG turned half a turn about the view's centre: the grid starts at the
					// opposite corner and moves down.
					initx = this.getWidth() + bitmapDroid.getHeight() / 3;
					inity = this.getHeight() - bitmapDroid.getWidth() * 4;
					x = initx;
					y = inity;
					xD = bitmapDroid.getWidth();
					speed = xD / ANIMATION_SPEED_FACTOR;
					break;

				case MOVE_225_DEG:
					initx = this.getWidth() * 2;
					inity = 0;
					x = initx;
					y = -inity;
					break;

				case MOVE_135_DEG:
					initx = this.getWidth() / 1.5f;
					inity = this.getWidth() + bitmapDroid.getHeight();
					x = initx;
					y = inity;
					break;

				case MOVE_315_DEG:
					initx = 0;
					inity = this.getWidth();
					x = initx;
					y = -inity;
					break;

				case MOVE_0_DEG:
					// From the left to right horizontally: Used to move flash
					// horizontally
					col = 2 * this.getWidth() / bitmapDroid.getWidth() + 4;
					row = 2 * this.getHeight() / bitmapDroid.getHeight() + 4;
					initx = bitmapDroid.getWidth();
					inity = bitmapDroid.getHeight() / 2;
					x = -initx;
					y = -inity;
					xD = bitmapDroid.getWidth();
					speed = xD / ANIMATION_SPEED_FACTOR;
					break;
			}
			// Later frames reuse these values until initCoord is set again.
			initCoord = false;
		}

		// Once the pattern has moved one step of xD it jumps back to its start position.
		switch (animationDirection) {
			case MOVE_0_DEG:
				// moveSpeed counts the distance moved since the last jump. The 0.01 margin absorbs
				// float error when the summed steps reach xD. The overshoot is carried into the
				// new position, then the counter restarts at 0.
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx + moveSpeed + speed * 2;
					y = -inity;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x = x + speed;
					y = -inity;
				}
				break;

			case MOVE_45_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx + moveSpeed + speed * 2;
					y = inity - moveSpeed - speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x = x + speed;
					y = y - speed;
				}
				break;

			case MOVE_90_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx;
					y = inity - moveSpeed + speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					y = y - speed;
				}
				break;

			case MOVE_180_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = -inity;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x = x - speed;
					y = -inity;
				}
				break;

			case MOVE_270_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx;
					y = inity + moveSpeed - speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					y = y + speed;
				}
				break;

			case MOVE_225_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = -inity + moveSpeed + speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x -= speed;
					y += speed;
				}
				break;

			case MOVE_135_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = inity - moveSpeed - speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x -= speed;
					y -= speed;
				}
				break;

			case MOVE_315_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx + moveSpeed + speed * 2;
					y = -inity + moveSpeed + speed * 2;
					moveSpeed = 0;
				}
				else {
					moveSpeed = moveSpeed + speed;
					x += speed;
					y += speed;
				}
				break;
		}
	}

	/**
	 * Reset the background to a gray gradient with the default animation direction.
	 */
	public void removeBackgroundColor() {
		// Both ends are the same opaque gray, so the gradient shows as a flat colour.
		this.animationDirection = AnimationDirection.MOVE_45_DEG;
		this.startColor = 0xff808080;
		this.endColor = 0xff808080;
		initCoord = true;
		setBackgroundGradientColor();
	}

	/**
	 * Sets no new default background.
	 */
	public void setNoTemplate() {
		setNewTemplate(null);
	}

	/**
	 * new template is set.
	 * 
	 * @param t
	 */
	public void setTemplate(final TicketPattern t) {
		// A null template is dropped by the handler, so use setNoTemplate to clear the pattern.
		final Message message = new Message();
		message.what = SET_NEW_TEMPLATE;
		message.obj = t;
		mHandler.sendMessage(message);
	}

	/**
	 * We can stop animation if we want to.
	 */
	public void stopAnimation() {
		// Nothing in this class clears stopped, so the redraw loop does not restart once stopped.
		stopped = true;
	}

	/**
	 * Message id for setting a new template.
	 */
	protected static final int SET_NEW_TEMPLATE = 0x101;

	/**
	 * Create a static class that extends Handler so that the compiler doesn't complain about using a non-static object
	 */
	private static class MyHandler extends Handler {

		private final WeakReference<TicketTemplateAnimationView> weakRef;

		public MyHandler(final TicketTemplateAnimationView view) {
			super();
			weakRef = new WeakReference<TicketTemplateAnimationView>(view);
		}

		@Override
		public void handleMessage(final Message message) {
			final TicketTemplateAnimationView v = weakRef.get();
			if (v != null) {
				switch (message.what) {
					case SET_NEW_TEMPLATE:
						if (message.obj != null) {
							v.setNewTemplate((TicketPattern) message.obj);
						}
						break;
				}
			}
			super.handleMessage(message);
		}
	}
}
