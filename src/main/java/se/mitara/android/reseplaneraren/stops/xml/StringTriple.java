/*
 * Plain holder of three public strings, each null until assigned.
 */
package se.mitara.android.reseplaneraren.stops.xml;

public class StringTriple {
	public String first;
	public String second;
	public String third;
}
