package com.daldaria.data.json.lib.parser;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.ParseException;

/**
 * Parses JSON text with json-simple. Objects and arrays come back as the library's JSONObject and
 * JSONArray, numbers as Long or Double.
 */
public class JSONParser {

	private static final ContainerFactory containers = new ContainerFactory() {
		@Override
		public Map createObjectContainer() {
			return new JSONObject();
		}

		@Override
		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	private final org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();

	public Object parse(String s) throws ParseException {
		return parser.parse(s, containers);
	}

	public Object parse(Reader in) throws IOException, ParseException {
		return parser.parse(in, containers);
	}
}
