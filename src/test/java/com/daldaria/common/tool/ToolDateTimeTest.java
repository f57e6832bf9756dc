/*
 * Covers ToolDate parsing in several formats, formatting, adding and merging fields, and parsing
 * from several threads at once. Also covers ToolTime.reqNextDay stepping by whole and fractional
 * units.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ToolDateTimeTest {

	/**
	 * Parses with the fixed ISO pattern, so expected dates do not depend on format detection.
	 */
	private static Date d(String s) {
		return ToolDate.reqDate(s, ToolDate.FORMAT_ISO);
	}

	@Test
	public void parsesFormatsAddsAndMerges() throws Exception {
		Date ref = d("2024-03-18 13:14:15");
		assertEquals(ref, ToolDate.reqDate("2024-03-18 13:14:15"));
		// A date-only text gives midnight, and a time without seconds gives zero seconds.
		assertEquals(d("2024-03-18 00:00:00"), ToolDate.reqDate("18/03/2024"));
		assertEquals(d("2024-03-18 13:14:00"), ToolDate.reqDate("2024-03-18 13:14"));
		assertNull(ToolDate.reqDate("not a date"));
		assertEquals(d("2024-03-18 00:00:00"), ToolDate.reqDate("18.03.2024", "dd.MM.yyyy"));
		// Month 13 and day 45 give null instead of rolling over into a later date.
		assertNull(ToolDate.reqDate("2024-13-45", ToolDate.FORMAT_ISO_SHORT));
		assertEquals("18/03/2024 13:14", ToolDate.reqString(ref, ToolDate.FORMAT_FR_NO_SS));
		assertEquals(d("2024-02-29 15:14:15"), ToolDate.reqDateByAdding(d("2024-01-30 13:14:15"), null, 1, 1, 2, null, null));
		// Merge replaces fields instead of adding to them: the year becomes 2025 and the hour 15,
		// null leaves a field as in ref.
		assertEquals(d("2025-03-18 15:14:15"), ToolDate.reqDateByMerge(ref, 2025, null, null, 15, null, null));
		assertEquals(2024, ToolDate.reqYear(ref));
		// March has 31 days.
		assertEquals(31, ToolDate.reqNbDayOfMonth(ref));

		// the shared patterns parse from several threads at once
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> runs = new ArrayList<>();
		for (int t = 0; t < 4; t++) {
			// Each thread parses its own day, so a result disturbed by another thread's parse
			// shows up as a mismatch.
			int day = 10 + t;
			runs.add(pool.submit(() -> {
				Date want = d("2024-03-" + day + " 13:14:15");
				// Many repetitions make interleaved use of shared parsing state likely enough to
				// show.
				for (int i = 0; i < 2000; i++) {
					if (!want.equals(ToolDate.reqDate("2024-03-" + day + " 13:14:15"))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> run : runs) {
			assertTrue(run.get());
		}
		pool.shutdown();
	}

	@Test
	public void nextDayWithWholeAndFractionalUnits() throws Exception {
		Date ref = d("2023-01-10 00:00:00");
		// Fractions of a minute, hour, day and week are exact: 1.5 minutes is 90 seconds, 2.5
		// hours is 2h30.
		assertEquals(d("2023-01-10 00:01:30"), ToolTime.reqNextDay(ref, ToolTime.TYPE_MINUTE, 1.5));
		assertEquals(d("2023-01-10 02:30:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_HOUR, 2.5));
		assertEquals(d("2023-01-11 12:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_DAY, 1.5));
		assertEquals(d("2023-01-20 12:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_WEEK, 1.5));
		// The expected date is 45 days after 10 January, so 1.5 months counts as 45 days, not as
		// one calendar month plus half of February.
		assertEquals(d("2023-02-24 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_MONTH, 1.5));
		assertEquals(d("2023-04-10 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_TRIMESTER, 1));
		// A whole trimester is three calendar months, yet half a trimester and a quarter semester
		// both land on the same 45-day date as 1.5 months.
		assertEquals(d("2023-02-24 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_TRIMESTER, 0.5));
		assertEquals(d("2023-07-10 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_SEMESTER, 1));
		assertEquals(d("2023-02-24 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_SEMESTER, 0.25));
		assertEquals(d("2024-07-10 00:00:00"), ToolTime.reqNextDay(ref, ToolTime.TYPE_YEAR, 1.5));
		// 5.7 seconds gives 5, so the sub-second part is dropped.
		assertEquals(d("2023-01-10 00:00:05"), ToolTime.reqNextDay(ref, ToolTime.TYPE_SECOND, 5.7));
	}
}
