/*
 * Checks ToolJSON round trips: nested text parsed into the library's JSON types, and maps, arrays,
 * dates and entities written back out. It also covers null entries, a map holding itself, and the
 * generic writer and entity-row export that keep text without URL encoding.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.db.EntityGeneric;
import com.daldaria.db.TaTestItem;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class ToolJSONTest {

	@Test
	public void readsNestedJsonAndWritesMapBack() {
		JSONObject o = ToolJSON.reqJSonObjectFromString("{\"a\":{\"b\":[1,2.5,\"x\"]},\"n\":3}");
		assertTrue(o.get("a") instanceof JSONObject);
		JSONArray arr = (JSONArray) ((JSONObject) o.get("a")).get("b");
		// Integers parse as Long and decimals as Double, hence 1L in the expected list.
		assertEquals(Arrays.asList(1L, 2.5, "x"), arr);
		assertEquals(3L, o.get("n"));

		Map<String, Object> map = new LinkedHashMap<>();
		map.put("num", 42);
		map.put("list", Arrays.asList(1, 2));
		map.put("text", "a b/é");
		JSONObject back = ToolJSON.reqJSonObjectFromString(ToolJSON.reqJSonString(map));
		assertEquals(42L, back.get("num"));
		assertEquals(Arrays.asList(1L, 2L), back.get("list"));
		// The default writer URL-encodes text as UTF-8 with %20 for spaces, and parsing does not
		// decode it back.
		assertEquals("a%20b%2F%C3%A9", back.get("text"));
	}

	@Test
	public void writesValuesObjectsAndArrays() throws Exception {
		Date d = ToolDate.reqDate("2024-03-01 10:20:30");
		// Arguments alternate key and value; byte and int arrays become JSON arrays, and the date
		// is written as yyyy-MM-dd HH:mm:ss text.
		String s = ToolJSON.reqJSonString("bytes", new byte[] { 1, -2 }, "ints", new int[] { 3 }, "date", d, "flag", true, "objs",
				new Object[] { 1, null, "x" });
		JSONObject o = ToolJSON.reqJSonObjectFromString(s);
		assertEquals(Arrays.asList(1L, -2L), o.get("bytes"));
		assertEquals(Arrays.asList(3L), o.get("ints"));
		assertEquals("2024-03-01 10:20:30", o.get("date"));
		assertEquals(Boolean.TRUE, o.get("flag"));
		assertEquals(Arrays.asList(1L, null, "x"), o.get("objs"));

		Map<String, Object> m = new HashMap<>();
		m.put("gone", null);
		m.put("kept", 1);
		// The plain writer drops the null entry, while the WithNull variant below keeps it as JSON
		// null.
		assertEquals("{\"m\":{\"kept\":1}}", ToolJSON.reqJSonString("m", m));
		JSONObject withNull = (JSONObject) ToolJSON.reqJSonObjectFromString(ToolJSON.reqJSonStringWithNull("m", m)).get("m");
		assertTrue(withNull.containsKey("gone") && withNull.get("gone") == null);
		// a map that holds itself is written down to the depth limit
		m.put("self", m);
		// One level down, "self" still carries kept, read back as 1L.
		assertEquals(1L, ((JSONObject) ((JSONObject) ToolJSON.reqJSonObjectFromString(ToolJSON.reqJSonString("m", m)).get("m")).get("self")).get("kept"));

		EntityGeneric g = new EntityGeneric();
		g.setVal01("first");
		g.setVal06(6);
		JSONObject eg = ToolJSON.reqJSonObjectFromString(ToolJSON.reqJSonString("e", g));
		assertEquals("first", ((JSONObject) eg.get("e")).get("val01"));
		assertEquals(6L, ((JSONObject) eg.get("e")).get("val06"));
		// Only fields that were set are written, so unset val02 has no key.
		assertFalse(((JSONObject) eg.get("e")).containsKey("val02"));
	}

	@Test
	public void textComesBackWholeWithoutUrlEncoding() throws Exception {
		String text = "say \"hi\" \\ back\nnext\tline";
		// With these flags the text returns unchanged, including quotes, backslash, newline and
		// tab.
		String s = ToolJSON.reqJSonStringGeneric(null, false, true, false, true, false, "t", text);
		assertEquals(text, ToolJSON.reqJSonObjectFromString(s).get("t"));

		JSONArray arr = ToolJSON.reqJSonArray(Arrays.asList(1, "a\"b", true));
		// reqJSonArray keeps Integer and Boolean values as given and stores the string with its
		// quote already escaped by a backslash.
		assertEquals(Arrays.asList(1, "a\\\"b", true), arr);

		TaTestItem item = new TaTestItem("nail \"big\"", 4, 0.5);
		// 4 is the number of columns that follow; each entity field name precedes the JSON key it
		// is written under.
		JSONArray rows = ToolJSON.reqJsonArrayFromEntities(Arrays.asList(item), 4, "T_Name", "name", 1, "I_Val", "qty", 3, "F_Price", "price", 5,
				"I_Parent", "parent");
		JSONObject row = (JSONObject) rows.get(0);
		// Entity rows store strings with escaped quotes, keep Integer and Double values, and write
		// a field with no value as a present null key.
		assertEquals("nail \\\"big\\\"", row.get("name"));
		assertEquals(4, row.get("qty"));
		assertEquals(0.5, row.get("price"));
		assertTrue(row.containsKey("parent") && row.get("parent") == null);
	}
}
