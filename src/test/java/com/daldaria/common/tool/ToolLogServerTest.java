/*
 * Checks that the SVLogConfig context parameter selects the enabled levels when the ToolLogServer
 * listener starts, and that doLoadConfigString replaces them afterwards.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;

import com.daldaria.web.JettyHarness;

import org.junit.Test;

public class ToolLogServerTest {

	@Test
	public void levelsComeFromTheContextParameter() throws Exception {
		try (LogCapture log = new LogCapture(); JettyHarness jetty = new JettyHarness()) {
			jetty.context.setInitParameter("SVLogConfig", "2,3");
			jetty.context.addEventListener(new ToolLogServer());
			jetty.start();
			ToolLogServer.doLogInf("info-off");
			ToolLogServer.doLogWarn("warn-on");
			ToolLogServer.doLogErr("err-on");
			// With "2,3", info is dropped and warnings and errors pass; "1" alone later lets info
			// pass and stops errors.
			assertEquals("[warn-on, err-on]", log.messages.toString());

			ToolLogServer.doLoadConfigString("1");
			ToolLogServer.doLogInf("info-on");
			ToolLogServer.doLogErr("err-off");
			assertEquals("[warn-on, err-on, info-on]", log.messages.toString());
		} finally {
			// doOnAll turns every level back on, so later tests are not left with logging off.
			ToolLogServer.doOnAll();
		}
	}
}
