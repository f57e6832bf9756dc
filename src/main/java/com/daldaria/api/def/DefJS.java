/*
 * Lists the JSON key names used in requests and replies as final string constants, so every caller
 * spells each key the same way. DefAPI builds its fixed replies from SV_CODE and SESS_STAT.
 */
package com.daldaria.api.def;

public class DefJS
{
	
	public static final String SV_CLASS = "sv_class";
	public static final String SV_NAME  = "sv_name";
	public static final String SV_CODE  = "sv_code";
	public static final String SV_MSG  = "sv_msg";
	
	public static final String SESS_ID  = "sess_id";
	public static final String SESS_STAT  = "sess_stat"; 
	
	/**
	 * Reply and request data keys mirror each other: the data, a begin value, a count and a total
	 * count, one set prefixed res_ and one req_.
	 */
	public static final String RES_DATA  = "res_data";
	public static final String RES_DATA_BEGIN  = "res_data_begin"; 
	public static final String RES_DATA_NB   = "res_data_nb";
	public static final String RES_DATA_NB_TOTAL   = "res_data_nb_total";
	
	public static final String REQ_DATA  = "req_data"; 
	public static final String REQ_DATA_BEGIN  = "req_data_begin";
	public static final String REQ_DATA_NB   = "req_data_nb";
	public static final String REQ_DATA_NB_TOTAL   = "req_data_nb_total";

	
	
	public static final String LOCK_ID = "lock_id";
	
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String USER_PASS = "user_pass";
	public static final String USER_SALT = "user_salt";
	public static final String USER_TOK = "user_tok";
	

}
