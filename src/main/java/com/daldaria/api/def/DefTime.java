/*
 * Durations in milliseconds from 1 ms to 48 hours. Each name reads as a clock value
 * TIME_HH_MM_SS_mmm, so TIME_00_00_00_500 is 500 ms and TIME_00_00_30_000 is 30 seconds.
 */
package com.daldaria.api.def;

public class DefTime
{
	/* 00:00:00:001 => 00:00:00:500 => milliseconds */
	public static final int TIME_00_00_00_001 = 1;
	public static final int TIME_00_00_00_005 = 5;
	public static final int TIME_00_00_00_010 = 10;
	public static final int TIME_00_00_00_020 = 20;
	public static final int TIME_00_00_00_050 = 50;
	public static final int TIME_00_00_00_100 = 100;
	public static final int TIME_00_00_00_200 = 200;
	public static final int TIME_00_00_00_500 = 500;
	/* 00:00:01:000 => 00:00:30:000 => seconds */
	public static final int TIME_00_00_01_000 = 1000;
	public static final int TIME_00_00_02_000 = 2000;
	public static final int TIME_00_00_05_000 = 5000;
	public static final int TIME_00_00_10_000 = 10000;
	public static final int TIME_00_00_20_000 = 20000;
	public static final int TIME_00_00_30_000 = 30000;
	/* 00:01:00:000 => 00:30:00:000 => minutes */
	public static final int TIME_00_01_00_000 = 60000;
	/**
	 * Minute values are multiples of 60000; two minutes is 2 × 60 × 1000 = 120000.
	 */
	public static final int TIME_00_02_00_000 = 120000;
	public static final int TIME_00_05_00_000 = 300000;
	public static final int TIME_00_10_00_000 = 600000;
	public static final int TIME_00_20_00_000 = 1200000;
	public static final int TIME_00_30_00_000 = 1800000;
	/* 01:00:00:000 => 05:00:00:000 => hours */
	public static final int TIME_01_00_00_000 = 3600000;
	/**
	 * An hour is 3600000 ms, so five hours is 5 × 3600000 = 18000000.
	 */
	public static final int TIME_02_00_00_000 = 7200000;
	public static final int TIME_05_00_00_000 = 18000000;
	/* 10:00:00:000 => 48:00:00:000 => hours */
	public static final int TIME_10_00_00_000 = 36000000;
	public static final int TIME_12_00_00_000 = 43200000;
	public static final int TIME_24_00_00_000 = 86400000;
	/**
	 * 172800000 is well under the int maximum of 2147483647. Times 12 it is 2073600000, which
	 * still fits; times 13 it is 2246400000, which overflows an int.
	 */
	public static final int TIME_48_00_00_000 = 172800000;
}
