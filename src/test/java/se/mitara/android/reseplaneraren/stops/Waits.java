package se.mitara.android.reseplaneraren.stops;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Lets the main looper run while background tasks (AsyncTasks, loaders, the stand-in server)
 * finish, until a condition holds.
 */
public final class Waits {

	private Waits() {
	}

	public static void until(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				Thread.sleep(25);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("condition not met in time");
	}
}
