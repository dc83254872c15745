/*
 * Checks NaturalOrderComparator by sorting line names and comparing pairs: runs of digits compare
 * by numeric value, so "Stadsbuss 2" comes before "Stadsbuss 10", and neither leading zeros nor
 * extra spaces change the order.
 */
package se.mitara.android.reseplaneraren.stops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import se.mitara.android.reseplaneraren.util.NaturalOrderComparator;

/**
 * The line filter lists the board's line names in natural order: numbers by value, not by digits.
 */
public class LineNameOrderTest {

	@Test
	public void numbersInNamesSortByValue() {
		List<String> names = new ArrayList<>(Arrays.asList("Stadsbuss 10", "Regionbuss 171", "Stadsbuss 2",
				"Pågatåg", "Regionbuss 146", "Stadsbuss 5"));
		Collections.sort(names, new NaturalOrderComparator());
		assertEquals(Arrays.asList("Pågatåg", "Regionbuss 146", "Regionbuss 171", "Stadsbuss 2", "Stadsbuss 5",
				"Stadsbuss 10"), names);
	}

	@Test
	public void spacesAndLeadingZerosAreSkipped() {
		NaturalOrderComparator c = new NaturalOrderComparator();
		// The leading zero is skipped, so 9 is compared with 10.
		assertTrue(c.compare("Linje 9", "Linje 010") < 0);
		// The doubled space is skipped, and the name that ends first sorts first.
		assertTrue(c.compare("Linje  12", "Linje 12b") < 0);
		assertEquals(0, c.compare("Buss 4", "Buss 4"));
	}
}
