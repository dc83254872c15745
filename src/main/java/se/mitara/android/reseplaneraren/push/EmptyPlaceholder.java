package se.mitara.android.reseplaneraren.push;

/**
 * Intentionally empty.
 */
class EmptyPlaceholder {

}
