/*
 * Fixed numbers for database write modes, the lock flag and lock status, and the name of the id
 * column, all compile-time constants.
 */
package com.daldaria.api.def;

public class DefDB
{
	public static final int DB_MODE_ADD = 1;
	public static final int DB_MODE_MOD = 2;
	public static final int DB_MODE_DEL = 3;
	public static final int DB_MODE_DEL_FLAG = 4;
	
	public static final String DB_COL_ID_NAME = "I_ID";
	
	public static final int DB_LOCK_NEW = 1;
	
	public static final int DB_LOCK_STAT_OK = 1;
	public static final int DB_LOCK_STAT_KO = 0;
	
}
