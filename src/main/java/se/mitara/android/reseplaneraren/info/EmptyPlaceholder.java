/*
 * Declares an empty package-private class with no fields or methods.
 */
package se.mitara.android.reseplaneraren.info;

class EmptyPlaceholder {}
