/*
 * A SurfaceView that fills itself with a left-to-right two-colour gradient and, over it, a faint
 * grid of a tiled arrow bitmap drifting in one of eight directions, all drawn by a background
 * thread. Surface callbacks start that thread when the surface is created, and stop and join it
 * when the surface is destroyed. setTemplate and removeBackgroundColor change the colours and
 * direction the thread reads, and set initCoord so the next frame recomputes the grid size, start
 * point and step. Each frame, the thread locks the canvas, advances the position, draws, and then
 * sleeps until its next time slot.
 */
package se.cytatia.bim.ticket.surfaceview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.ticket.AnimationDirection;

public class TicketTemplateAnimationView extends SurfaceView implements SurfaceHolder.Callback {

	private AnimThread _thread;
	/**
	 * Set whenever the size, template or thread changes; the animation thread clears it after
	 * recomputing the grid, start point and speed.
	 */
	boolean initCoord = true;
	private Context context;
	private TicketPattern template = null;
	private AnimationDirection animationDirection = AnimationDirection.MOVE_45_DEG;

	/**
	 * Both ends are the same grey, so without a template the gradient is a flat grey.
	 */
	private int startColor = 0xFF808080;
	private int endColor = 0xFF808080;

	public AnimThread getThread() {
		return _thread;
	}

	/**
	 * Does nothing when no thread exists; a paused thread sleeps in 30 ms steps instead of
	 * drawing.
	 */
	public void pauseAnimation(boolean val) {
		if (_thread == null) {
			return;
		}
		_thread.pauseAnimation(val);
	}

	/**
	 * Resets colours and direction but leaves the template field as it was.
	 */
	public void removeBackgroundColor() {
		this.animationDirection = AnimationDirection.MOVE_45_DEG;
		this.startColor = 0xFF808080;
		this.endColor = 0xFF808080;
		initCoord = true;
	}

	/**
	 * Expects getColors() to return at least two entries: the first is the left end of the
	 * gradient and the second is the right end.
	 */
	public void setTemplate(TicketPattern template) {
		if (template != null) {
			this.template = template;
			int[] colors = this.template.getColors();
			this.startColor = colors[0];
			this.endColor = colors[1];
			initCoord = true;
			this.animationDirection = template.getAnimationDirection();
		} else {
			removeBackgroundColor();
		}
	}

	ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
		@Override
		public Shader resize(int width, int height) {
			// With positions 0.3 and 0.7 and CLAMP, the fill is solid startColor up to 30% of the
			// width, blends up to 70%, then stays solid endColor.
			LinearGradient lg = new LinearGradient(0, 0, width, 0,
					new int[] { startColor, endColor },
					new float[] { 0.3f, 0.7f }, Shader.TileMode.CLAMP);
			return lg;
		}
	};

	/**
	 * This constructor registers no holder callback, so surface events do not start the thread;
	 * startThread must be called directly.
	 */
	public TicketTemplateAnimationView(Context context) {
		super(context);
		this.context = context;
	}

	public TicketTemplateAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		this.context = context;
		setFocusable(true);
	}

	public void onResume() {
	}

	/**
	 * Reuses an existing thread by setting its running flag again; either way, initCoord forces
	 * the next frame to recompute its start position.
	 */
	public void startThread() {
		if (_thread != null) {
			_thread.setRunning(true);
			initCoord = true;
		} else {
			_thread = new AnimThread(getHolder(), context);
			_thread.setRunning(true);
			_thread.start();
			initCoord = true;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		initCoord = true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startThread();
	}

	/**
	 * Clears the running flag, then joins until the thread really ends, ignoring interrupts, so
	 * nothing draws to a released surface; dropping the reference makes the next surfaceCreated
	 * build a new thread.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;
		if (_thread != null) {
			_thread.setRunning(false);
			// keep trying until the animation thread has finished
			while (retry) {
				try {
					_thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
		_thread = null;
	}

	class AnimThread extends Thread {
		private volatile boolean _run = false;
		private boolean _pause = false;

		public AnimThread(SurfaceHolder surfaceHolder, Context context) {
			_surfaceHolder = surfaceHolder;

			// Decoded once per thread; the bitmap's width and height set the grid cell size and
			// the length of one drift cycle.
			mRes = context.getResources();
			bitmapDroid = BitmapFactory.decodeResource(mRes,
					R.drawable.skanetrafiken_ticket_verification_arrow);
		}

		public static final int STATE_PLAY = 0;
		public static final int STATE_RUNNING = 1;

		public int mState = STATE_PLAY;

		/**
		 * Builds a new gradient sized to the current view width on every frame, so colour changes
		 * show up immediately.
		 */
		private void drawBackground(Canvas canvas) {
			LinearGradient lg = new LinearGradient(0, 0, getWidth(), 0,
					new int[] { startColor, endColor },
					new float[] { 0.3f, 0.7f }, Shader.TileMode.CLAMP);
			Paint p = new Paint();
			p.setDither(true);
			p.setShader(lg);
			canvas.drawPaint(p);
		}

		/**
		 * The canvas is null when lockCanvas failed. Angles are negated because Canvas.rotate
		 * turns clockwise for positive degrees.
		 */
		public void onDraw(Canvas canvas) {
			if (canvas != null) {
				drawBackground(canvas);
				switch (animationDirection) {
				case MOVE_0_DEG:
					onDrawAnimation(canvas, 0);
					break;
				case MOVE_45_DEG:
					onDrawAnimation(canvas, -45);
					break;
				case MOVE_90_DEG:
					onDrawAnimation(canvas, -90);
					break;
				case MOVE_135_DEG:
					onDrawAnimation(canvas, -135);
					break;
				case MOVE_180_DEG:
					onDrawAnimation(canvas, -180);
					break;
				case MOVE_225_DEG:
					onDrawAnimation(canvas, -225);
					break;
				case MOVE_270_DEG:
					onDrawAnimation(canvas, -270);
					break;
				case MOVE_315_DEG:
					onDrawAnimation(canvas, -315);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Translating first and rotating second turns the grid about (x, y); it then tiles col ×
		 * row copies at bitmap-size spacing in that rotated frame.
		 */
		public void onDrawAnimation(Canvas canvas, int angle) {
			canvas.translate(x, y);
			canvas.rotate(angle);

			for (int i = 0; i < col; i++) {
				for (int j = 0; j < row; j++) {
					canvas.drawBitmap(bitmapDroid, bitmapDroid.getWidth() * i,
							bitmapDroid.getHeight() * j, paint);
				}
			}
		}

		public void onPhysics() {

			switch (animationDirection) {
			case MOVE_0_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_0_DEG);
				break;
			case MOVE_45_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_45_DEG);
				break;
			case MOVE_90_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_90_DEG);
				break;
			case MOVE_135_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_135_DEG);
				break;
			case MOVE_180_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_180_DEG);
				break;
			case MOVE_225_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_225_DEG);
				break;
			case MOVE_270_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_270_DEG);
				break;
			case MOVE_315_DEG:
				onPhysicsAnimationCalc(AnimationDirection.MOVE_315_DEG);
				break;
			default:
				break;
			}
		}

		/**
		 * SKIP_TICKS is 1000 / 60 = 16 by integer division, so a frame slot is 16 ms.
		 */
		private final int FRAMES_PER_SECOND = 60;
		private final int ANIMATION_SPEED_FACTOR = 45;
		private final int SKIP_TICKS = 1000 / FRAMES_PER_SECOND;
		Bitmap bitmapDroid, bitmapDroid2;
		Resources mRes;

		Drawable sprite;
		int framesSkipped;
		long beginTime;
		long timeDiff;
		int sleepTime;
		private Paint paint = new Paint();
		float speed = 6.7f;
		private float moveSpeed = 0;

		/**
		 * (x, y) is where the grid origin is translated to before rotating.
		 */
		float x = 0, y = 0, xD = 0, yD = 0;
		int col = 0, row = 0;
		/**
		 * initx and inity hold the start point each cycle returns to.
		 */
		float initx = 0, inity = 0, xdP = 0, ydP = 0;

		/**
		 * Example: a 1080-wide view with a 90-px bitmap gives col = 2160 / 90 + 4 = 28, so the
		 * grid spans twice the view plus a margin and still covers it after rotation.
		 */
		public void onPhysicsAnimationCalc(AnimationDirection direction) {
			if (initCoord) {

				// x,y : center based coordinates
				// xD,yD : deltas in case animation is in direction different
				// than 0,90,180,270
				col = getWidth() * 2 / bitmapDroid.getWidth() + 4;
				row = getHeight() * 2 / bitmapDroid.getHeight() + 4;
				// For diagonals, xD = sin 45° × 90 ≈ 63.6 and speed ≈ 63.6 / 45 ≈ 1.41 px per
				// step; the 0/90/180/270 cases below override this with xD = bitmap width, giving
				// speed = 2.
				double angleInRadians = 45 * Math.PI / 180;
				xD = (float) (Math.sin(angleInRadians) * bitmapDroid.getWidth());
				yD = (float) (Math.cos(angleInRadians) * bitmapDroid.getHeight());
				// one animation cycle takes ANIMATION_SPEED_FACTOR frames
				speed = xD / (float) ANIMATION_SPEED_FACTOR;

				paint.setAntiAlias(true);
				// Alpha 50 out of 255 keeps the arrows faint over the gradient.
				paint.setAlpha(50);

				switch (direction) {
				case MOVE_0_DEG:
					initx = bitmapDroid.getWidth() * 1.5f;
					inity = bitmapDroid.getHeight() / 2;
					x = -initx;
					y = -inity;
					xD = bitmapDroid.getWidth();
					yD = bitmapDroid.getHeight();
					speed = xD / (float) ANIMATION_SPEED_FACTOR;
					break;
				case MOVE_45_DEG:
					initx = bitmapDroid.getWidth() * 3;
					inity = (float) row * bitmapDroid.getHeight() / 2;
					x = -initx;
					y = inity;
					break;
				case MOVE_90_DEG:
					initx = bitmapDroid.getHeight() / 3;
					inity = bitmapDroid.getWidth() * 4;
					x = -initx;
					y = inity;
					xD = bitmapDroid.getWidth();
					yD = bitmapDroid.getHeight();
					speed = xD / (float) ANIMATION_SPEED_FACTOR;
					break;
				case MOVE_135_DEG:
					initx = row / 2 * bitmapDroid.getHeight();
					inity = col / 2 * bitmapDroid.getWidth();
					x = initx;
					y = inity;
					break;
				case MOVE_180_DEG:
					initx = bitmapDroid.getWidth() * 1.5f;
					inity = bitmapDroid.getHeight() / 2;
					x = initx;
					y = -inity;
					xD = bitmapDroid.getWidth();
					yD = bitmapDroid.getHeight();
					speed = xD / (float) ANIMATION_SPEED_FACTOR;
					break;
				case MOVE_225_DEG:
					initx = getWidth() * 2;
					inity = getHeight();
					x = initx;
					y = -inity;
					break;
				case MOVE_270_DEG:
					// MOVE_90_DEG turned half a turn about the view's centre: the grid starts at the
					// opposite corner and moves down.
					initx = getWidth() + bitmapDroid.getHeight() / 3;
					inity = getHeight() - bitmapDroid.getWidth() * 4;
					x = initx;
					y = inity;
					xD = bitmapDroid.getWidth();
					yD = bitmapDroid.getHeight();
					speed = xD / (float) ANIMATION_SPEED_FACTOR;
					break;
				case MOVE_315_DEG:
					initx = getWidth() / 2;
					inity = getHeight() * 2;
					x = initx;
					y = -inity;
					break;
				default:
					break;
				}

				initCoord = false;
			}
			// moveSpeed accumulates distance travelled. Once it reaches xD (one cell period), the
			// position jumps back near the start, plus any overshoot, so the drift repeats.
			// Example: with xD 90 and speed 2 at 0°, the 46th call sees moveSpeed 90, resets it,
			// and sets x to -initx + 4.
			switch (direction) {
			case MOVE_0_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx + moveSpeed + speed * 2;
					y = -inity;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x += speed;
					y = -inity;
				}
				break;
			case MOVE_45_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx + moveSpeed + speed * 2;
					y = inity - moveSpeed - speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x += speed;
					y -= speed;
				}
				break;
			// Only y changes here; it decreases, so the grid moves up the screen.
			case MOVE_90_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = -initx;
					y = inity - moveSpeed + speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					y -= speed;
				}
				break;
			case MOVE_135_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = inity - moveSpeed - speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x -= speed;
					y -= speed;
				}
				break;
			case MOVE_180_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = -inity;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x -= speed;
					y = -inity;
				}
				break;
			case MOVE_225_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx - moveSpeed - speed * 2;
					y = -inity + moveSpeed + speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x -= speed;
					y += speed;
				}
				break;
			case MOVE_270_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx;
					y = inity + moveSpeed - speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					y += speed;
				}
				break;
			case MOVE_315_DEG:
				if (xD - moveSpeed < 0.01) {
					moveSpeed -= xD;
					x = initx + moveSpeed + speed * 2;
					y = -inity + moveSpeed + speed * 2;
					moveSpeed = 0;
				} else {
					moveSpeed += speed;
					x += speed;
					y += speed;
				}
				break;
			default:
				break;
			}

		}

		public void pauseAnimation(boolean tf) {
			_pause = tf;
		}

		/**
		 * nextFrameTime advances 16 ms per frame. Time left over is slept away while still holding
		 * the locked canvas. When a frame runs late, an extra physics step keeps the drift on
		 * schedule without drawing an extra frame. nextFrameTime does not advance while paused, so
		 * after a resume frames run without sleeping and take double steps until the schedule is
		 * reached.
		 */
		@SuppressLint("WrongCall")
		public void run() {
			long nextFrameTime = SystemClock.elapsedRealtime();
			while (_run) {
				if (!_pause) {
					Canvas canvas = null;
					try {
						canvas = _surfaceHolder.lockCanvas(null);
						// Physics and drawing run under the holder's monitor as one step.
						synchronized (_surfaceHolder) {
							onPhysics();
							onDraw(canvas);

							nextFrameTime += SKIP_TICKS;
							long delay = nextFrameTime - SystemClock.elapsedRealtime();
							if (delay >= 0) {
								try {
									Thread.sleep(delay);
								} catch (InterruptedException e) {
								}
							} else {
								// behind schedule: advance the animation once more
								onPhysics();
							}

						}
					} finally {
						// Unlocking happens in finally, so the frame is posted even if drawing
						// throws; it is skipped when the lock returned null.
						if (canvas != null) {
							_surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				} else {
					try {
						Thread.sleep(30);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * The loop checks the flag only between frames, so a stop takes effect after the current
		 * frame at most.
		 */
		public void setRunning(boolean run) {
			_run = run;
		}

		private SurfaceHolder _surfaceHolder;
	}
}
