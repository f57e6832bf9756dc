package com.daldaria.data.json;

/**
 * JSON object of the library: json-simple's JSONObject under the library's own name.
 */
public class JSONObject extends org.json.simple.JSONObject {

	private static final long serialVersionUID = 1L;

}
