/*
 * Checks the Utilities conversions between milliseconds, timer text and seek bar percentages.
 */
package com.pelnotra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilitiesTest {

	private final Utilities utilities = new Utilities();

	@Test
	public void timerTextShowsHoursOnlyWhenThereAreAnyAndPadsSeconds() {
		assertEquals("1:05", utilities.milliSecondsToTimer(65999));
		assertEquals("1:12:03", utilities.milliSecondsToTimer(4323000));
	}

	@Test
	public void progressAndTimeConvertInWholeSeconds() {
		// Time counts in whole seconds: 30500 of 120900 ms becomes 30 of 120 s, which is 25
		// percent, and under a second of both gives 0.
		assertEquals(25, utilities.getProgressPercentage(30500, 120900));
		assertEquals(0, utilities.getProgressPercentage(500, 900));
		assertEquals(30000, utilities.progressToTimer(25, 120900));
	}
}
