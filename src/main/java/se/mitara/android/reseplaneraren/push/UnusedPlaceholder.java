package se.mitara.android.reseplaneraren.push;

/**
 * Intentionally empty.
 */
class UnusedPlaceholder {

}
