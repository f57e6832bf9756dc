package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;

import com.daldaria.web.JettyHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class ToolLogServerTest {

	@Test
	public void levelsComeFromTheContextParameter() throws Exception {
		List<String> logged = new ArrayList<>();
		Handler h = new Handler() {
			@Override
			public void publish(LogRecord r) {
				logged.add(r.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger.getLogger("ToolLogServer").addHandler(h);
		try (JettyHarness jetty = new JettyHarness()) {
			jetty.context.setInitParameter("SVLogConfig", "2,3");
			jetty.context.addEventListener(new ToolLogServer());
			jetty.start();
			ToolLogServer.doLogInf("info-off");
			ToolLogServer.doLogWarn("warn-on");
			ToolLogServer.doLogErr("err-on");
			assertEquals("[warn-on, err-on]", logged.toString());

			ToolLogServer.doLoadConfigString("1");
			ToolLogServer.doLogInf("info-on");
			ToolLogServer.doLogErr("err-off");
			assertEquals("[warn-on, err-on, info-on]", logged.toString());
		} finally {
			Logger.getLogger("ToolLogServer").removeHandler(h);
			ToolLogServer.doOnAll();
		}
	}
}
