package com.daldaria.common.tool;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class ToolData {
	public static final int TYPE_UNDEF = 0;
	/**
	* Integer type
	*/
	public static final int TYPE_INT = 1;
	/**
	* Long type
	*/
	public static final int TYPE_LONG = 2;
	/**
	* Double type
	*/
	public static final int TYPE_DOUBLE = 3;
	/**
	* Float type
	*/
	public static final int TYPE_FLOAT = 4;
	/**
	* Byte type
	*/
	public static final int TYPE_BYTE = 5;
	/**
	* Boolean type
	*/
	public static final int TYPE_BOOLEAN = 6;
	/**
	* String type
	*/
	public static final int TYPE_STRING = 7;
	/**
	* Date type
	*/
	public static final int TYPE_DATE = 8;
	
	/**
	 * Define the type of the data in input
	 * @param str data to scan
	 * @return int type of the data
	 */
	public static int reqDataType(String str){
		int res = TYPE_UNDEF;
		// Null and empty input both give TYPE_UNDEF without scanning.
		if(str==null || str.length()==0)
			return res;
		Scanner scan = new Scanner(str);
		// Order matters: byte is tested before int and long, and float before double, so the
		// narrowest match wins. "5" is BYTE, "200" is INT and "1.5" is FLOAT. Only the first
		// whitespace-separated token is scanned, so "5 apples" is BYTE, while the date test uses
		// the whole string.
		if(scan.hasNextByte()) res = TYPE_BYTE;
		else if(scan.hasNextBoolean()) res = TYPE_BOOLEAN;
		else if(scan.hasNextInt()) res = TYPE_INT;
		else if(scan.hasNextLong()) res = TYPE_LONG;
		else if(scan.hasNextFloat()) res = TYPE_FLOAT;
		else if(scan.hasNextDouble()) res = TYPE_DOUBLE;
		else if(ToolDate.reqDate(str)!=null) res = TYPE_DATE; 
		else res = TYPE_STRING;
		return res;
	}

	
	/**
	 * Convert an object in String
	 * @param stringValue
	 * @return
	 */
	public static String reqStr(Object stringValue){
		// Empty text counts as missing and gives null; whitespace-only text is returned unchanged.
		if(stringValue == null)
            return null;
        if(stringValue.toString().length() == 0)
            return null;
        else
            return stringValue.toString();
	}
	
	/**
	 * Convert an object in int
	 * @param intValue the object input
	 * @return int convert
	 */
	public static Integer reqInt(Object intValue){
		// Any value whose text is not a plain decimal int gives null: "3.5", "abc" and
		// "3000000000" all fail parseInt.
		try{
			if(intValue == null)
	            return null;
			else
	            return Integer.parseInt(intValue.toString());
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Convert an object in Double
	 * @param doubleValue
	 * @return
	 */
	public static Double reqDouble(Object doubleValue){
		// parseDouble trims surrounding whitespace and also accepts "NaN" and "Infinity".
		try{
			if(doubleValue == null)
	            return null;
			else
	            return Double.parseDouble(doubleValue.toString());
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Convert an object in date
	 * @param dateValue
	 * @return
	 */
	public static Date reqDate(Object dateValue){
		try{
			if(dateValue == null)
				return null;
			else
				return ToolDate.reqDate(dateValue.toString());
		}catch(Exception e){
			return null;
		}
	}
	
	
	/**
	 * Convert an object in integer
	 * @param intValue object input
	 * @param valDef default value return
	 * @return Integer
	 */
	public static Integer reqInt(Object intValue, Integer valDef){
		try{
			if(intValue == null)
	            return valDef;
			else
	            return Integer.parseInt(intValue.toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Convert an object in Double
	 * @param doubleValue
	 * @param valDef
	 * @return
	 */
	public static Double reqDouble(Object doubleValue, Double valDef){
		try{
			if(doubleValue == null)
	            return valDef;
			else
	            return Double.parseDouble(doubleValue.toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Convert an object in date
	 * @param dateValue
	 * @param valDef
	 * @return
	 */
	public static Date reqDate(Object dateValue, Date valDef){
		// If ToolDate.reqDate returns null, null is returned rather than valDef; valDef covers
		// only null input and thrown exceptions.
		try{
			if(dateValue == null)
				return valDef;
			else
				return ToolDate.reqDate(dateValue.toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Convert an object in String
	 * @param stringValue object input
	 * @param valDef default value
	 * @return String value
	 */
	public static String reqStr(Object stringValue, String valDef){
		// Empty text counts as missing, so "" gives valDef.
		if(stringValue == null)
            return valDef;
        if(stringValue.toString().length() == 0)
            return valDef;
        else
            return stringValue.toString();
	}
	
	/**
	 * Extract an integer from a JSONObject
	 * @param obj <JSONObject> object JSON
	 * @param col <String> column of the object
	 * @param valDef <Integer> default value
	 * @return
	 */
	public static Integer reqInt(JSONObject obj,String col, Integer valDef){
		// A null obj or any parse failure falls back to valDef. This includes decimals like "3.5"
		// and values past Integer range.
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return Integer.parseInt(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a set of integers from a JSONObject
	 * @param obj <JSONObject> object JSON
	 * @param col <String> column of the object
	 * @param valDef <Set<Integer>> default value
	 * @return
	 */
	public static Set<Integer> reqSetInt(JSONObject obj,String col, Set<Integer> valDef){
		// The value is read through its text form, so its parsing is left to ToolSet; a null obj
		// falls back to valDef.
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return ToolSet.reqSetInt(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a set of strings from a JSONObject
	 * @param obj <JSONObject> object JSON
	 * @param col <String> column of the object
	 * @param valDef <Set<String>> default value
	 * @return
	 */
	public static Set<String> reqSetStr(JSONObject obj,String col, Set<String> valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return ToolSet.reqSetStr(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Each character of delim is a separator, and runs of separators yield no empty tokens:
	 * "a,,b;c" gives [a, b, c]. Order and duplicates are kept, unlike the set readers.
	 */
	private static List<String> splitTokens(String str, String delim){
		if(delim == null)
			delim = " ,;:|";
		StringTokenizer st = new StringTokenizer(str, delim);
		List<String> set = new ArrayList<String>();
		while(st.hasMoreTokens()){
			String val = st.nextToken();
			if(val != null)
				set.add(val);
		}
		return set;
	}
	
	/**
	 * Extract a list of strings from a JSONObject
	 * @param obj <JSONObject> object JSON
	 * @param col <String> column of the object
	 * @param delim <String> delimiter characters, default " ,;:|" when null
	 * @param valDef <List<String>> default value
	 * @return
	 */
	public static List<String> reqListStr(JSONObject obj,String col, String delim, List<String> valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return ToolData.splitTokens(obj.get(col).toString(), delim);
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a Double from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return
	 */
	public static Double reqDouble(JSONObject obj,String col, Double valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return Double.parseDouble(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a String from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return String
	 */
	public static String reqStr(JSONObject obj,String col, String valDef){
		// This reader has no try, so a null obj throws NullPointerException. An empty string value
		// is returned as is rather than replaced by valDef.
		if(obj.get(col) != null)
			return obj.get(col).toString();
		else
			return valDef;
	}
	
	/**
	 * Extract a Date from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return
	 */
	public static Date reqDate(JSONObject obj,String col, Date valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
				return ToolDate.reqDate(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	
	/**
	 * Extract a Boolean from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return
	 */
	public static Boolean reqBool(JSONObject obj,String col, Boolean valDef){
		// Boolean.parseBoolean never throws, so any present value other than "true" in any case
		// gives false, not valDef; "yes" gives false.
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
				return Boolean.parseBoolean(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a JSONObject from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject reqJson(JSONObject obj,String col, JSONObject valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
				return ToolJSON.reqJSonObjectFromString(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}
	
	/**
	 * Extract a JSONArray from a JSONObject
	 * @param obj object JSON
	 * @param col column of the object
	 * @param valDef default value
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray reqJsonArr(JSONObject obj,String col, JSONArray valDef){
		try{
			if(obj.get(col) == null)
	            return valDef;
			else
	            return ToolJSON.reqJSonArrayFromString(obj.get(col).toString());
		}catch(Exception e){
			return valDef;
		}
	}

	/**
	 * Lines are joined without separators, and the body is decoded with the platform default
	 * charset. An IOException gives null, while exceptions from parsing are not caught here.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray reqJSONArray(HttpServletRequest req) {
		try {
			BufferedReader br = 
					new BufferedReader(
						new InputStreamReader(req.getInputStream()));
		
			StringBuilder body = new StringBuilder();
			String line;
			while((line = br.readLine()) != null) {
				body.append(line);
			}
			return ToolJSON.reqJSonArrayFromString(body.toString());
		}catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same reading rules as reqJSONArray: lines joined without separators, default charset, null
	 * on IOException.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject reqJSONObject(HttpServletRequest req) {
		try {
			BufferedReader br = 
					new BufferedReader(
						new InputStreamReader(req.getInputStream()));
		
			StringBuilder body = new StringBuilder();
			String line;
			while((line = br.readLine()) != null) {
				body.append(line);
			}
			return ToolJSON.reqJSonObjectFromString(body.toString());
		}catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Create a new set with the type data input as parameter (int, Double, Date) from the original string set
	 * @param orig the original string set
	 * @param typ the type of the set (int, Double, Date)
	 * @return new set with the corresponding data type
	 */
	public static Set reqSet(Set<String> orig, int typ){
		// Null or empty input gives null, not an empty set.
		if(orig == null || orig.size() == 0)
			return null;
		
		Set nSet = new HashSet();
		Object o = null;
		Iterator<String> iterator = orig.iterator();
		// Elements that fail to parse are dropped silently, and values equal after parsing
		// collapse: {"1", "01"} as TYPE_INT gives {1}. A typ other than INT, DOUBLE or DATE gives
		// an empty set.
		while(iterator.hasNext()){
			String s = iterator.next();
			switch(typ){
			case TYPE_INT:
				o = ToolData.reqInt(s);
				if(o != null)
					nSet.add(o);
				break;
			case TYPE_DOUBLE:
				o = ToolData.reqDouble(s);
				if(o != null)
					nSet.add(o);
				break;
			case TYPE_DATE:
				o = ToolData.reqDate(s);
				if(o != null)
					nSet.add(o);
				break;
			}
		}	
		return nSet;
	}
}
