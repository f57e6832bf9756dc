/*
 * Integer tags 1 to 6, one per data kind: int, long, double, string, date and object.
 */
package com.daldaria.api.def;

public class DefData
{
	public static final int DATA_TYPE_INT = 1;
	public static final int DATA_TYPE_LONG = 2;
	public static final int DATA_TYPE_DOUBLE = 3;
	public static final int DATA_TYPE_STR = 4;
	public static final int DATA_TYPE_DATE = 5;
	public static final int DATA_TYPE_OBJECT = 6;
}
