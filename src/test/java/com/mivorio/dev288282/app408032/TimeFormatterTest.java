/*
 * Checks that format turns milliseconds into m:ss, or h:mm:ss from one hour up, that it cuts off
 * part seconds (999 gives 0:00), and that it shows negative values as 0:00.
 */
package com.mivorio.dev288282.app408032;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

	@Test
	public void formatsMinutesSecondsAndHoursAndShowsNegativeAsZero() {
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
		assertEquals("0:00", TimeFormatter.format(-1));
	}
}
