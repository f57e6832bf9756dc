/*
 * Holds the API's numeric status codes and edit modes. Once, when the class loads, it builds the
 * fixed JSON reply strings. Each reply pairs a session-state flag with one of those codes.
 */
package com.daldaria.api.def;

import com.daldaria.common.tool.ToolJSON;

public class DefAPI
{
	
	/**
	 * Error codes sit in the 10000 range and API answer codes in the 20000 range; 0 lies outside
	 * both.
	 */
	public static int SV_CODE_NOTHING = 0;
	public static int SV_CODE_ERR_UNKNOW = 10000;
	public static int SV_CODE_ERR_AUTHEN = 10001;
	public static int SV_CODE_ERR_SESS = 10002;
	public static int SV_CODE_ERR_RIGHT = 10003;
	public static int SV_CODE_ERR_LOCK = 10004;
	public static int SV_CODE_ERR_API = 10010;
	
	public static int SV_CODE_API_YES = 20000;
	public static int SV_CODE_API_NO = 20001;

	/**
	 * The edit modes use 1 to 3, the same values as DefDB.DB_MODE_ADD, DB_MODE_MOD and
	 * DB_MODE_DEL.
	 */
	public static int SV_MODE_NEW = 1;
	public static int SV_MODE_MOD = 2;
	public static int SV_MODE_DEL = 3;
	
	
	/**
	 * Each reply is built from alternating key and value arguments. These fields read the code
	 * fields above, which are set first because they are declared first. The session flag is 0
	 * only for the authentication and session errors and 1 in every other reply.
	 */
	public final static String API_MSG_ERR_UNKNOW = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_ERR_UNKNOW);  
	
	public final static String API_MSG_ERR_AUTHEN = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 0, 
			DefJS.SV_CODE, SV_CODE_ERR_AUTHEN);
	
	public final static String API_MSG_ERR_RIGHT = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_ERR_RIGHT);
	
	public final static String API_MSG_ERR_SESS = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 0, 
			DefJS.SV_CODE, SV_CODE_ERR_SESS);
	
	public final static String API_MSG_ERR_LOCK = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_ERR_LOCK);
	
	public final static String API_MSG_ERR_API = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_ERR_API);
	
	public final static String API_MSG_OK = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_API_YES);
	
	public final static String API_MSG_KO = ToolJSON.reqJSonString(
			DefJS.SESS_STAT, 1, 
			DefJS.SV_CODE, SV_CODE_API_NO);
	
}
