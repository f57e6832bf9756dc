/*
 * Runs two servlet filters inside the Jetty harness and checks CIDRTool's address arithmetic
 * directly. RestStyleFilter turns path segments after the servlet path into request parameters.
 * HitSpamFilter, given short periods and a threshold of 4, blocks the loopback client's /24 prefix
 * and then lets it back in.
 */
package com.daldaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldaria.web.service.common.CIDRTool;
import com.daldaria.web.service.filter.rest.RestStyleFilter;
import com.daldaria.web.service.filter.security.ddos.HitSpamFilter;

import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.Test;

public class FilterTest {

	@Test
	public void restStyleFilterForwardsPathAsParameters() throws Exception {
		// The body prints three parameters, so the response shows exactly what the filter put into
		// the request.
		JettyHarness.body = (req, resp) -> resp.getWriter().print(req.getParameter("sv_class") + "," + req.getParameter("sv_name") + "," + req.getParameter("k"));
		try (JettyHarness jetty = new JettyHarness()) {
			jetty.context.addFilter(RestStyleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			jetty.context.addServlet(JettyHarness.BodyServlet.class, "/api");
			String url = jetty.start();
			// /api/cls/name/k=v becomes sv_class=cls, sv_name=name and k=v.
			assertEquals("cls,name,v", JettyHarness.post(url + "/api/cls/name/k=v", ""));
			// With no extra segments no parameter is set, and a null concatenates as "null".
			assertEquals("null,null,null", JettyHarness.post(url + "/api", ""));
		}
	}

	@Test
	public void hitSpamFilterQuarantinesANetworkPrefix() throws Exception {
		JettyHarness.body = (req, resp) -> resp.getWriter().print("ok");
		try (JettyHarness jetty = new JettyHarness()) {
			FilterHolder spam = jetty.context.addFilter(HitSpamFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
			spam.setInitParameter("PeriodCheck", "100");
			spam.setInitParameter("PeriodBlock", "400");
			// A threshold of 4 lets three requests through; from the fourth, the blocked request
			// gets an empty body.
			spam.setInitParameter("HitThreshold", "4");
			spam.setInitParameter("HitPeriod", "10000");
			spam.setInitParameter("TriggerPrefixLength", "24");
			jetty.context.addServlet(JettyHarness.BodyServlet.class, "/t");
			String url = jetty.start() + "/t";
			for (int i = 0; i < 3; i++) {
				assertEquals("ok", JettyHarness.post(url, ""));
			}
			assertEquals("", JettyHarness.post(url, ""));
			assertEquals("", JettyHarness.post(url, ""));
			Map<?, ?> counters = (Map<?, ?>) jetty.context.getServletContext().getAttribute("prefixCounter");
			assertEquals("[127.0.0.0/24]", counters.keySet().toString());

			// 700 ms is more than the 400 ms block plus one 100 ms check period, so the prefix is
			// released.
			Thread.sleep(700);
			assertEquals("ok", JettyHarness.post(url, ""));
		}
	}

	@Test
	public void cidrToolGivesRange() throws Exception {
		CIDRTool cidr = new CIDRTool("192.168.5.77/24");
		assertEquals("192.168.5.0", cidr.reqAddressNetwork());
		assertEquals("192.168.5.255", cidr.reqAddressBroadcast());
		assertTrue(cidr.canBeInRange("192.168.5.0"));
		assertTrue(cidr.canBeInRange("192.168.5.255"));
		assertFalse(cidr.canBeInRange("192.168.6.1"));
		// The mask built from a prefix length of 24 is three full bytes.
		assertEquals("255.255.255.0", cidr.reqNetMaskLocalIPv4().getHostAddress());
	}
}
