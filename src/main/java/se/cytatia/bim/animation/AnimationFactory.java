package se.cytatia.bim.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * Turns a ViewAnimator over to its next child like a card: the shown side rotates away to the
 * edge, then the next side rotates in from the other edge.
 */
public class AnimationFactory {

	private static final long FLIP_DURATION_MILLIS = 500;

	/**
	 * The way the card turns, seen from the front side.
	 */
	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT;

		/**
		 * The end angle of the side turning away; the side turning in starts at its negation.
		 */
		float getOutDegrees() {
			return this == LEFT_RIGHT ? 90f : -90f;
		}

		FlipDirection theOtherDirection() {
			return this == LEFT_RIGHT ? RIGHT_LEFT : LEFT_RIGHT;
		}
	}

	/**
	 * Shows the next child of the animator (wrapping round) with a flip. Turning back to an earlier
	 * child turns the other way, so front to back and back again look like one card.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir) {
		int currentIndex = viewAnimator.getDisplayedChild();
		int nextIndex = (currentIndex + 1) % viewAnimator.getChildCount();
		FlipDirection direction = nextIndex < currentIndex ? dir.theOtherDirection() : dir;

		Animation out = new FlipAnimation(0f, direction.getOutDegrees());
		out.setDuration(FLIP_DURATION_MILLIS / 2);
		out.setInterpolator(new AccelerateInterpolator());

		Animation in = new FlipAnimation(-direction.getOutDegrees(), 0f);
		in.setDuration(FLIP_DURATION_MILLIS / 2);
		in.setStartOffset(FLIP_DURATION_MILLIS / 2);

		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/**
	 * Rotates a view about its vertical centre line.
	 */
	private static class FlipAnimation extends Animation {

		private final float fromDegrees;
		private final float toDegrees;
		private final Camera camera = new Camera();
		private float centerX;
		private float centerY;

		FlipAnimation(float fromDegrees, float toDegrees) {
			this.fromDegrees = fromDegrees;
			this.toDegrees = toDegrees;
			setFillAfter(false);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			centerX = width / 2f;
			centerY = height / 2f;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			camera.save();
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	private AnimationFactory() {
	}

}
