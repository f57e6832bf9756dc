package com.daldaria.common.tool;

import java.util.Date;

/**
 * Class xử lý chuyên đụng tới hệ thống 
 */
public class ToolSystem {
	/** thời điểm gc lần cuối */
	private static long lastGcTime = 0;
	/** Thời gian giới hạn cho thao tác gc */
	private static long defaultWaitTime = 1000*60*10;
	//=========================================================
	/**
	 * Ra lệnh cho hệ thống gc với thời gian waitTime mặc định
	 */
	public synchronized static void doGC() {
		long now = new Date().getTime();
		// Runs gc at most once per defaultWaitTime (10 minutes = 600000 ms). Callers share
		// lastGcTime under the class lock.
		if (now - lastGcTime > defaultWaitTime) {
			System.gc();
			lastGcTime = now;
		}
	}
	/**
	 * Cho hệ thống gc với thời gian chỉ định
	 * @param waitTime thời gian chờ tối thiểu giữa 2 lần gọi gc
	 */
	public synchronized static void doGC(long waitTime) {
		// Zero or negative waitTime falls back to the default.
		if (waitTime <= 0)
			waitTime = defaultWaitTime;
		long now = new Date().getTime();
		if (now - lastGcTime > waitTime) {
			System.gc();
			lastGcTime = now;
		}
	}
}
