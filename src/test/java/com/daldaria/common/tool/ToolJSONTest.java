package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ToolJSONTest {

	@Test
	public void readsNestedJsonAndWritesMapBack() {
		JSONObject o = ToolJSON.reqJSonObjectFromString("{\"a\":{\"b\":[1,2.5,\"x\"]},\"n\":3}");
		assertTrue(o.get("a") instanceof JSONObject);
		JSONArray arr = (JSONArray) ((JSONObject) o.get("a")).get("b");
		assertEquals(Arrays.asList(1L, 2.5, "x"), arr);
		assertEquals(3L, o.get("n"));

		Map<String, Object> map = new LinkedHashMap<>();
		map.put("num", 42);
		map.put("list", Arrays.asList(1, 2));
		map.put("text", "a b/é");
		JSONObject back = ToolJSON.reqJSonObjectFromString(ToolJSON.reqJSonString(map));
		assertEquals(42L, back.get("num"));
		assertEquals(Arrays.asList(1L, 2L), back.get("list"));
		assertEquals("a%20b%2F%C3%A9", back.get("text"));
	}
}
