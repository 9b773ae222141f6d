/*
 * Checks the padding, date, splitting and joining helpers of CommonUtilities on small inputs, bad
 * dates among them.
 */
package com.i2c.transferapi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CommonUtilitiesTest {

	@Test
	void addPaddingPadsEitherSideAndTruncates() {
		// Pads with the fill string on the chosen side up to the width. An input longer than the
		// width keeps its first characters, so ABCDEF becomes ABCD.
		assertEquals("007", CommonUtilities.addPadding(CommonUtilities.Padding.LEFT, 3, "7", "0"));
		assertEquals("700", CommonUtilities.addPadding(CommonUtilities.Padding.RIGHT, 3, "7", "0"));
		assertEquals("ABCD", CommonUtilities.addPadding(CommonUtilities.Padding.LEFT, 4, "ABCDEF", "0"));
	}

	@Test
	void datesAreConvertedAndBadDatesThrow() throws Exception {
		// The target format comes first, then the source format, then the value.
		assertEquals("2026-12-31", CommonUtilities.convertDateFormat("yyyy-MM-dd", "MM/dd/yyyy", "12/31/2026"));
		assertEquals("2026-12-31", new SimpleDateFormat("yyyy-MM-dd").format(CommonUtilities.getFormatDate("MM/dd/yyyy", "12/31/2026")));
		assertThrows(Exception.class, () -> CommonUtilities.convertDateFormat("yyyy-MM-dd", "MM/dd/yyyy", "not a date"));
		assertThrows(Exception.class, () -> CommonUtilities.getFormatDate("MM/dd/yyyy", "not a date"));
	}

	@Test
	void listsAreSplitAndJoined() {
		// Empty pieces are dropped, and an input made only of separators gives null, not an empty
		// array.
		assertArrayEquals(new String[] {"a", "b"}, CommonUtilities.convertStringArray("a,,b", ","));
		assertNull(CommonUtilities.convertStringArray(",,", ","));
		// Joins with a comma and a space; an empty list gives the empty string.
		assertEquals("a, b", CommonUtilities.getCommaSeperatedList(new ArrayList<Object>(Arrays.asList("a", "b"))));
		assertEquals("", CommonUtilities.getCommaSeperatedList(new ArrayList<Object>()));
	}
}
