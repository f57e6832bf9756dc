package com.daldaria.common.tool;

import java.util.Calendar;
import java.util.Date;

/**
 * Class xử lý liên quan tới thời gian
 */
public class ToolTime {

	/** Dạng đơn vị là occ.second */
	public static final int TYPE_SECOND = 1;
	/** Dạng đơn vị là occ.minute */
	public static final int TYPE_MINUTE = 2;
	/** Dạng đơn vị là occ.hour */
	public static final int TYPE_HOUR = 3;
	/** Dạng đơn vị là occ.day */
	public static final int TYPE_DAY = 4;
	/** Dạng đơn vị là occ.week */
	public static final int TYPE_WEEK = 5;
	/** Dạng đơn vị là occ.month */
	public static final int TYPE_MONTH = 6;
	/** Dạng đơn vị là occ.trimester */
	public static final int TYPE_TRIMESTER = 7;
	/** Dạng đơn vị là occ.semester */
	public static final int TYPE_SEMESTER = 8;
	/** Dạng đơn vị là occ.year */
	public static final int TYPE_YEAR = 9;
	
	/**
	 * After type is decremented, an entry is how many smaller units make one larger: [1]=60 s/min,
	 * [2]=60 min/h, [3]=24 h/day, [4]=7 days/week, [6]=3 months/trimester, [7]=2
	 * trimesters/semester, [8]=2 semesters/year.
	 */
	private static final int[] unitsPerType = new int[]{0, 60, 60, 24, 7, 0, 3, 2, 2};
	//-----------------------------------------------------------------------------------------------
	/**
	 * Lấy về thời điểm sau 1 khoảng thời gian config so với thời điểm mốc chỉ định
	 * @param date thời điểm mốc đầu tiên
	 * @param type dạng config (là các hằng số đã được định nghĩa trong class)
	 * @param interval thời gian phải cộng vào so với thời điểm mốc
	 * @return Thời điểm được tính lại từ thời điểm mốc date
	 */
	public static Date reqNextDay(Date date, int type, double interval) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The fractional part is added afterwards in the next smaller unit. Example: 2.5 hours
		// adds 2 hours, then 30 minutes.
		Double dec = interval % 1;
		switch (type) {
		case TYPE_SECOND:
			cal.add(Calendar.SECOND, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_MINUTE:
			cal.add(Calendar.MINUTE, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_HOUR:
			cal.add(Calendar.HOUR, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_DAY:
			cal.add(Calendar.DAY_OF_YEAR, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_WEEK:
			cal.add(Calendar.WEEK_OF_YEAR, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_MONTH:
			cal.add(Calendar.MONTH, (int) interval);
			date = cal.getTime();
			break;
		case TYPE_TRIMESTER:
			// One trimester is 3 months. Example: 1.5 gives 3 months, then the half trimester as
			// 1.5 months.
			cal.add(Calendar.MONTH, ((int) interval)*3);
			date = cal.getTime();
			break;
		case TYPE_SEMESTER:
			cal.add(Calendar.MONTH, ((int) interval)*6);
			date = cal.getTime();
			break;
		case TYPE_YEAR:
			cal.add(Calendar.YEAR, (int) interval);
			date = cal.getTime();
			break;
		}
		// Each recursion lowers type, and a seconds fraction is dropped, so the recursion ends.
		if (!dec.equals(0.0) && type > TYPE_SECOND) {
			if (type == TYPE_MONTH) {
				type -= 2;
				// A month fraction goes to days, sized by the month reached. Example: 1.5 months
				// from Jan 10 in a non-leap year gives Feb 10 plus 14 days.
				dec = dec * cal.getActualMaximum(Calendar.DAY_OF_MONTH); 
			} else {
				type--;
				dec = dec * unitsPerType[type];
			}
			date = reqNextDay(date, type, dec);
		}
		return date;
	}
}
