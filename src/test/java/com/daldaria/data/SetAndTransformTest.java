/*
 * Checks the ToolSet helpers, which build sets of numbers or strings from delimited text or from
 * one attribute of mixed objects, take a set difference and join a set into text. It also checks
 * ObjectTranform, which copies fields between two classes by a name dictionary and decides which
 * values fit which field types.
 */
package com.daldaria.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolSet;
import com.daldaria.data.transform.ObjectTranform;
import com.daldaria.data.transform.PropertyDictionary;
import com.daldaria.db.TaTestItem;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SetAndTransformTest {

	@Test
	public void setsFromTextAndCollections() throws Exception {
		// Commas, semicolons, spaces and brackets all split the text, the duplicate 2 collapses,
		// the minus sign of -3 is kept, and the token "x" adds nothing.
		assertEquals(new HashSet<>(Arrays.asList(1, 2, -3)), ToolSet.reqSetInt("1,2;x (2) -3"));
		assertEquals(new HashSet<>(Arrays.asList(1.5, 2.0)), ToolSet.reqSetDouble("1.5|2"));
		assertEquals(new HashSet<>(Arrays.asList("a", "b")), ToolSet.reqSetStr("a b;a"));
		assertEquals(new HashSet<>(Arrays.asList(4, 5)), ToolSet.reqSetInt(
				Arrays.asList(new TaTestItem("n", 4, 1.0), ToolJSON.reqJSonObjectFromString("{\"I_Val\":5}"), "x"), "I_Val"));
		assertEquals(new HashSet<>(Arrays.asList("n")), ToolSet.reqSetStr(Arrays.asList(new TaTestItem("n", 4, 1.0)), "T_Name"));
		// Difference keeps what is in the first set only: {1,2} minus {2,3} gives {1}.
		assertEquals(new HashSet<>(Arrays.asList(1)), ToolSet.reqSetDifference(new HashSet<>(Arrays.asList(1, 2)), new HashSet<>(Arrays.asList(2, 3))));
		// The arguments are prefix, separator and suffix; a single element gives just "(7)".
		assertEquals("(7)", ToolSet.reqStr(new HashSet<>(Arrays.asList(7)), "(", ",", ")"));
	}

	public static class Source {
		private String name = "box";
		private Integer count = 3;
		private String flag = "yes";
	}

	public static class Target {
		private String label;
		private Long total;
		private boolean active = true;
		private Boolean checked;
	}

	@Test
	public void transformsMappedProperties() throws Exception {
		PropertyDictionary dict = new PropertyDictionary();
		dict.put("name", "label");
		dict.put("count", "total");
		dict.put("flag", "active");
		Target t = (Target) new ObjectTranform(dict, Source.class, Target.class).doTranform(new Source());
		assertEquals("box", t.label);
		// The source's Integer 3 lands in a Long field, so the value is widened during the copy.
		assertEquals(Long.valueOf(3), t.total);
		assertTrue(t.active);

		// A String does not fit a boolean field and a Boolean does; an Integer does not fit the
		// Boolean field but does fit the Long field.
		assertFalse(ObjectTranform.isAssignableFrom(Target.class.getDeclaredField("active"), "yes"));
		assertTrue(ObjectTranform.isAssignableFrom(Target.class.getDeclaredField("active"), Boolean.FALSE));
		assertFalse(ObjectTranform.isAssignableFrom(Target.class.getDeclaredField("checked"), 1));
		assertTrue(ObjectTranform.isAssignableFrom(Target.class.getDeclaredField("total"), 1));
	}
}
