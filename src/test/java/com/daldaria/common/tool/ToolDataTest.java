/*
 * Checks the ToolData readers that pull typed values out of a JSONObject with a fallback default.
 * Also checks its type guessing and bare-string parsing, reading a request body as JSON through a
 * Jetty harness, and ToolDatatable's decoding of a DataTables parameter block.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldaria.data.json.JSONObject;
import com.daldaria.web.JettyHarness;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Test;

public class ToolDataTest {

	@Test
	public void typedReadersWithDefaults() {
		// Most values arrive as text, so each reader has to parse; "bad" holds text that no
		// numeric, date or JSON reader can convert.
		JSONObject o = ToolJSON.reqJSonObjectFromString("{\"i\":\"12\",\"bad\":\"x\",\"d\":2.5,\"dt\":\"2024-03-01\",\"s\":\"text\","
				+ "\"b\":\"TRUE\",\"ids\":\"1,2;x 3\",\"words\":\"a b,a\",\"js\":{\"k\":1},\"arr\":[1,2]}");
		assertEquals(Integer.valueOf(12), ToolData.reqInt(o, "i", 0));
		// A value that fails to parse gives the default, exactly as a missing key does.
		assertEquals(Integer.valueOf(-1), ToolData.reqInt(o, "bad", -1));
		assertEquals(Integer.valueOf(-1), ToolData.reqInt(o, "none", -1));
		assertEquals(Double.valueOf(2.5), ToolData.reqDouble(o, "d", 0.0));
		assertEquals(Double.valueOf(0.0), ToolData.reqDouble(o, "bad", 0.0));
		// The test expects ToolDate.reqDate(2024, 2, 1) to equal "2024-03-01", so month 2 there is
		// March.
		assertEquals(ToolDate.reqDate(2024, 2, 1), ToolData.reqDate(o, "dt", null));
		Date dflt = new Date(0);
		assertEquals(dflt, ToolData.reqDate(o, "none", dflt));
		assertEquals("text", ToolData.reqStr(o, "s", null));
		assertEquals("none", ToolData.reqStr(o, "none", "none"));
		assertEquals(Boolean.TRUE, ToolData.reqBool(o, "b", false));
		// Text that is not a true word reads as FALSE, not as the default true.
		assertEquals(Boolean.FALSE, ToolData.reqBool(o, "bad", true));
		assertNull(ToolData.reqBool(o, "none", null));
		// Commas, semicolons and spaces all separate entries here, and the non-numeric "x" is
		// dropped, leaving {1, 2, 3}.
		assertEquals(new HashSet<>(Arrays.asList(1, 2, 3)), ToolData.reqSetInt(o, "ids", null));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), ToolData.reqSetStr(o, "words", null));
		// The list keeps order and the repeated "a", while the set in the line above collapses it.
		assertEquals(Arrays.asList("a", "b", "a"), ToolData.reqListStr(o, "words", null, null));
		assertEquals(1L, ToolData.reqJson(o, "js", null).get("k"));
		assertNull(ToolData.reqJson(o, "bad", null));
		assertEquals(Arrays.asList(1L, 2L), ToolData.reqJsonArr(o, "arr", null));

		// "42" fits in a byte but "200" does not, so the guessed type widens to int.
		assertEquals(ToolData.TYPE_BYTE, ToolData.reqDataType("42"));
		assertEquals(ToolData.TYPE_INT, ToolData.reqDataType("200"));
		assertEquals(ToolData.TYPE_DATE, ToolData.reqDataType("2024-03-01"));
		assertEquals(ToolData.TYPE_STRING, ToolData.reqDataType("forty"));
		assertEquals(Integer.valueOf(7), ToolData.reqInt("7"));
		assertEquals(Integer.valueOf(5), ToolData.reqInt("x", 5));
		// "1" and "01" both parse to 1, so the set has one element; "z" is dropped.
		Set<Integer> ints = ToolData.reqSet(new HashSet<>(Arrays.asList("1", "01", "z")), ToolData.TYPE_INT);
		assertEquals(new HashSet<>(Arrays.asList(1)), ints);
	}

	@Test
	public void readsTheRequestBodyAsJson() throws Exception {
		JettyHarness.body = (req, resp) -> resp.getWriter().print(ToolData.reqJSONObject(req).get("k"));
		try (JettyHarness jetty = new JettyHarness()) {
			jetty.context.addServlet(JettyHarness.BodyServlet.class, "/t");
			// The newline inside the posted JSON checks that the whole body is read, not just its
			// first line.
			assertEquals("v", JettyHarness.post(jetty.start() + "/t", "{\"k\":\n\"v\"}"));
		}
	}

	@Test
	public void datatableOptions() {
		JSONObject json = new JSONObject();
		json.put("dataTableParam", "{\"sSearch\":\"+abc xyz$\",\"iDisplayStart\":20,\"iDisplayLength\":10,\"sColumns\":\"name,price\","
				+ "\"iSortCol_0\":1,\"sSortDir_0\":\"desc\",\"searchOpt\":\"2\",\"searchOptCol\":\"name\"}");
		Hashtable<String, Integer> cols = new Hashtable<>();
		cols.put("name", 4);
		cols.put("price", 7);
		Object[] opt = ToolDatatable.reqDataTableOption(json, cols);
		// A leading + gives a starts-with pattern ("abc%") and a trailing $ an ends-with pattern
		// ("%xyz").
		assertEquals(new HashSet<>(Arrays.asList("abc%", "%xyz")), opt[0]);
		assertEquals(20, opt[1]);
		assertEquals(10, opt[2]);
		// Sort column 1 of sColumns "name,price" is price, which cols maps to 7.
		assertEquals(7, opt[3]);
		assertEquals(1, opt[4]);
		assertEquals(2, opt[5]);
		assertEquals(new HashSet<>(Arrays.asList("name")), opt[6]);
	}
}
