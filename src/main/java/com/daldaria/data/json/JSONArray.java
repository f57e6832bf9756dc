package com.daldaria.data.json;

/**
 * JSON array of the library: json-simple's JSONArray under the library's own name.
 */
public class JSONArray extends org.json.simple.JSONArray {

	private static final long serialVersionUID = 1L;

}
