/*
 * Checks the request helpers of API and APIUtilities inside real servlet requests: sessions, typed
 * parameter reading, JSON-to-map conversion with type-prefixed keys, a name mapping loaded from a
 * file, and per-client thresholds. run executes each test body on a Jetty thread and then writes
 * "ok". An assertion that fails there throws an Error that BodyServlet does not catch, so the test
 * sees a response other than "ok" instead of an exception on its own thread.
 */
package com.daldaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.daldaria.api.main.API;
import com.daldaria.api.main.APIThreshold;
import com.daldaria.api.main.JSONNameMapping;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.main.APIUtilities;
import com.daldaria.web.service.main.UserAccessInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebRequestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String FORM = "application/x-www-form-urlencoded";

	/**
	 * Each call starts a fresh server, sends form as URL-encoded data with the given header pairs,
	 * and returns the response text.
	 */
	private static String run(JettyHarness.Body body, String form, String... headers) throws Exception {
		JettyHarness.body = (req, resp) -> {
			body.doService(req, resp);
			resp.getWriter().print("ok");
		};
		try (JettyHarness jetty = new JettyHarness()) {
			jetty.context.addServlet(JettyHarness.BodyServlet.class, "/t");
			String url = jetty.start();
			return JettyHarness.post(url + "/t", FORM, form.getBytes(StandardCharsets.UTF_8), headers);
		}
	}

	@Test
	public void sessionsAreMadeBoundExpiredAndRemoved() throws Exception {
		assertEquals("ok", run((req, resp) -> {
			long id = API.reqSessionId(true);
			API.reqPutNewSession(id, req, "profile");
			assertTrue(API.canBeValideSession(req, id));
			assertEquals("profile", ((UserAccessInfo) req.getSession().getAttribute("user")).reqSavedInfo());
			assertTrue(API.canBeValideSession(req, "" + id));

			// A 30 ms timeout followed by a 100 ms sleep expires the session; the finally block
			// sets the global timeout back to 4 h (14,400,000 ms).
			API.doSetUserAccessMaxTimeOut(30);
			try {
				Thread.sleep(100);
				assertFalse(API.canBeValideSession(req, id));
			} finally {
				API.doSetUserAccessMaxTimeOut(4 * 3600 * 1000);
			}

			long id2 = API.reqSessionId(true);
			assertTrue(id2 > 100000000L);
			UserAccessInfo info = API.reqPutNewSession(id2, req, "other");
			assertSame(info, API.reqRemoveUserAccessInfo(id2));
			assertFalse(API.canBeValideSession(req, id2));
			// With false, reqSessionId returns 0.
			assertEquals(0, API.reqSessionId(false));
		}, ""));
	}

	@Test
	public void readsTypedRequestValues() throws Exception {
		// The form mixes plain typed values, a script tag, JSON text, an unparseable value and
		// keys prefixed I_, F_, D_, O_ and T_.
		String form = "i=5&l=12345678901&f=1.5&d=2.5&b=true&dt=2024-03-01&s=hi&xss=%3Cscript%3Ex%3C%2Fscript%3E"
				+ "&js=%7B%22a%22%3A1%7D&arr=%5B1%2C2%5D&bad=x"
				+ "&I_n=7&F_x=0.5&D_d=2024-03-01+10%3A00%3A00&O_o=%7B%22k%22%3A%22v%22%7D&T_t=plain";
		assertEquals("ok", run((req, resp) -> {
			assertEquals(Integer.valueOf(5), API.reqParamInt(req, "i"));
			// An unparseable value gives null, and the overload with a default returns the default
			// instead.
			assertNull(API.reqParamInt(req, "bad"));
			assertEquals(Integer.valueOf(9), API.reqParamInt(req, "bad", 9));
			assertEquals(Long.valueOf(12345678901L), API.reqParamLong(req, "l"));
			assertEquals(Float.valueOf(1.5f), API.reqParamFloat(req, "f"));
			assertEquals(Double.valueOf(2.5), API.reqParamDouble(req, "d"));
			assertEquals(Double.valueOf(3.5), API.reqParamDouble(req, "none", 3.5));
			assertEquals(Boolean.TRUE, API.reqParamBool(req, "b"));
			assertEquals(Boolean.FALSE, API.reqParamBool(req, "bad", false));
			// reqDate(2024, 2, 1) equals 2024-03-01, so its month argument counts from 0.
			assertEquals(ToolDate.reqDate(2024, 2, 1), API.reqParamDate(req, "dt"));
			assertEquals("hi", API.reqParamString(req, "s"));
			// Text holding a script tag is refused with null, or with the default when one is
			// given.
			assertNull(API.reqParamString(req, "xss"));
			assertEquals("dflt", API.reqParamString(req, "xss", "dflt"));
			assertEquals(1L, API.reqParamJson(req, "js").get("a"));
			assertEquals(Arrays.asList(1L, 2L), API.reqParamJsonArr(req, "arr"));
			// The client address is taken from the X-Forwarded-For header sent by run.
			assertEquals("10.1.2.3", API.reqAddressIP(req));
			assertEquals("10.1.2.3", API.reqClientIP(req));
			assertEquals("10.1.2.3", API.reqRequestHeader(req).get("X-Forwarded-For"));

			// Arguments are pairs of request name and map key; the key's prefix picks the type, so
			// I_ gives an Integer, F_ a Double, D_ a date-time, O_ parsed JSON and T_ text.
			Map<String, Object> m = API.reqMapParams(req, "I_n", "I_n", "F_x", "F_x", "D_d", "D_d", "O_o", "O_o", "T_t", "T_t");
			assertEquals(7, m.get("I_n"));
			assertEquals(0.5, m.get("F_x"));
			assertEquals(ToolDate.reqDate(2024, 2, 1, 10, 0, 0), m.get("D_d"));
			assertEquals("v", ((JSONObject) m.get("O_o")).get("k"));
			assertEquals("plain", m.get("T_t"));
			try {
				// A T_ key whose value holds a script throws an exception with a message starting
				// "canXSSAttack".
				API.reqMapParams(req, "xss", "T_x");
				fail("a script in a text value is refused");
			} catch (Exception e) {
				assertTrue(e.getMessage().startsWith("canXSSAttack"));
			}
		}, form, "X-Forwarded-For", "10.1.2.3"));
	}

	@Test
	public void apiUtilitiesTwins() throws Exception {
		assertEquals("ok", run((req, resp) -> {
			long id = APIUtilities.reqSessionId();
			APIUtilities.doPutNewSession(id, req, "profile");
			assertTrue(APIUtilities.canBeValideSession(req, "" + id));
			assertEquals("profile", APIUtilities.doRemoveUserAccessInfo(id).reqSavedInfo());
			assertFalse(APIUtilities.canBeValideSession(req, id));

			// APIUtilities does the same conversions; an O_ key holding "[1]" gives a list of
			// Long.
			Map<String, Object> m = APIUtilities.reqMapParams(req, "n", "I_n", "d", "D_d", "o", "O_o");
			assertEquals(7, m.get("I_n"));
			assertEquals(ToolDate.reqDate(2024, 2, 1), m.get("D_d"));
			assertEquals(Arrays.asList(1L), m.get("O_o"));
			// The JSON-string overload converts "0.5" for F_x; y is absent from the JSON and does
			// not stop the conversion.
			assertEquals(0.5, APIUtilities.reqMapParams("{\"x\":\"0.5\"}", "x", "F_x", "y", "I_y").get("F_x"));
		}, "n=7&d=2024-03-01&o=%5B1%5D"));
	}

	public static class Person {
	}

	@Test
	public void mapsJsonNamesToAttributes() throws Exception {
		File f = tmp.newFile("mapping.csv");
		// Each tab-separated line gives the class name, the typed map key and the JSON name it
		// maps from.
		Files.write(f.toPath(), "Person\tI_Age\tage\nPerson\tT_Name\tname\n".getBytes());
		JSONNameMapping mapping = new JSONNameMapping() {
		};
		mapping.doLoadAttrNameMapping(f.getPath());
		String json = "{\"age\":\"42\",\"name\":\"Bob\",\"D_x\":\"\"}";

		// "42" under age becomes Integer 42 under I_Age; D_x with an empty string is kept as a key
		// with a null value.
		Map<String, Object> m = API.reqMapParamsByClass(json, Person.class, mapping);
		assertEquals(42, m.get("I_Age"));
		assertEquals("Bob", m.get("T_Name"));
		assertTrue(m.containsKey("D_x") && m.get("D_x") == null);

		// registered as a module, the mapping serves the default name lookups too
		ToolJSON.doAddJsonNameMappingModule(mapping);
		m = API.reqMapParamsByClass(json, Person.class);
		assertEquals(42, m.get("I_Age"));
		assertEquals("Bob", m.get("T_Name"));
		// The explicit pair also converts the string "42" to Integer 42.
		assertEquals(42, API.reqMapParams(json, "age", "I_Age").get("I_Age"));
		try {
			// Markup in a mapped text value is refused with a canXSSAttack exception.
			API.reqMapParamsByClass("{\"name\":\"<img src=x onerror=alert(1)>\"}", Person.class);
			fail("markup in a text value is refused");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("canXSSAttack"));
		}
	}

	@Test
	public void thresholdLocksOneClientOnly() throws Exception {
		APIThreshold threshold = new APIThreshold(60000, 2);
		JettyHarness.Body body = (req, resp) -> {
			boolean a = threshold.canBeLocked(req);
			resp.getWriter().print(a ? "locked|" : "free|");
		};
		assertEquals("free|ok", run(body, "", "X-Forwarded-For", "10.0.0.1"));
		assertEquals("free|ok", run(body, "", "X-Forwarded-For", "10.0.0.1"));
		assertEquals("locked|ok", run(body, "", "X-Forwarded-For", "10.0.0.1"));
		assertEquals("free|ok", run(body, "", "X-Forwarded-For", "10.0.0.2"));
		threshold.doClear();
		assertEquals("free|ok", run(body, "", "X-Forwarded-For", "10.0.0.1"));
	}
}
