package com.daldaria.example;

import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.web.service.filter.rest.RestStyleFilter;
import com.daldaria.web.service.filter.security.ddos.HitSpamFilter;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The library's example: a web app in embedded Jetty on 127.0.0.1, port from the setting
 * example.port (8080 by default).
 */
public class ExampleServer
{
	public static void main(String[] args) throws Exception
	{
		// A non-numeric example.port makes parseInt throw NumberFormatException before any server
		// is built.
		int port = Integer.parseInt(System.getProperty("example.port", "8080"));
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(reqContext());
		server.start();
		ToolLogServer.doLogInf("---- Example API on http://127.0.0.1:" + port + "/api");
		// join blocks the main thread until the server stops, which keeps the process alive.
		server.join();
	}

	public static ServletContextHandler reqContext()
	{
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// Turns on all three log levels; the ToolLogServer listener added next reads this
		// parameter when the context starts.
		context.setInitParameter("SVLogConfig", "1,2,3");
		context.addEventListener(new ToolLogServer());

		FilterHolder spam = context.addFilter(HitSpamFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		spam.setInitParameter("PeriodCheck", "60000");
		spam.setInitParameter("PeriodBlock", "180000");
		spam.setInitParameter("HitThreshold", "100");
		spam.setInitParameter("HitPeriod", "10000");
		spam.setInitParameter("TriggerPrefixLength", "24");
		context.addFilter(RestStyleFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));

		context.addServlet(ExampleAPI.class, "/api");
		return context;
	}
}
