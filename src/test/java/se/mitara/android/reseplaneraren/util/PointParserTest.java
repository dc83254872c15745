/*
 * Two JUnit checks of PointParser.parsePoint. Type codes 0, 1 and 2 give stop area, address and
 * POI, and each keeps its id. Code 3 gives a location whose id part is split at the encoded colon
 * into x and y.
 */
package se.mitara.android.reseplaneraren.util;

import org.junit.Test;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The encoded request points ("%7C<id>%7C<type>") read back as points, as a favourite is built from a search. */
public class PointParserTest {

	@Test
	public void anIdPointKeepsItsIdAndType() {
		Point stop = PointParser.parsePoint("%7C80000%7C0");
		assertEquals("80000", stop.id);
		assertEquals(Point.STOP_AREA, stop.type);
		assertEquals(Point.ADDRESS, PointParser.parsePoint("%7C12%7C1").type);
		assertEquals(Point.POI, PointParser.parsePoint("%7C7%7C2").type);
	}

	@Test
	public void aPositionPointKeepsItsCoordinates() {
		// %7C and %3A are URL-encoded | and :, so 55.6%3A13.0 splits into x 55.6 and y 13.0, and
		// the point gets the fixed id 999.
		Point here = PointParser.parsePoint("%7C55.6%3A13.0%7C3");
		assertEquals("999", here.id);
		assertEquals("55.6", here.x);
		assertEquals("13.0", here.y);
		assertEquals(Point.LOCATION, here.type);
		assertEquals(true, PointParser.isLocation(here));
		// Code 4 maps to no type, so typeFromCode answers null.
		assertNull(PointParser.typeFromCode(4));
	}
}
