/*
 * Wires this servlet into the library's service layer: init registers the echo service and then
 * loads service classes from a folder, and each POST is routed through API.doService with a
 * callback that logs params[0] once it is served.
 */
package com.daldaria.example;

import com.daldaria.api.main.API;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.example.service.EchoService;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example's API servlet: registers the echo service, loads the service folder, and hands each
 * POST to API.doService.
 */
public class ExampleAPI extends API
{
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException
	{
		API.doSetServletContext(getServletContext());
		// The echo service is registered under its SV_CLASS key before the folder scan runs.
		API.doAddSVClass(API.SV_TYPE_PUBLIC, EchoService.SV_CLASS, new EchoService());
		// Without the example.classes system property, the folder is target/test-classes, resolved
		// against the working directory.
		String classes = System.getProperty("example.classes", new File("target/test-classes").getAbsolutePath());
		API.doLoadWebServiceFrom(API.SV_TYPE_PUBLIC, classes, "com.daldaria.example.service", true);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		try
		{
			API.doService(API.SV_TYPE_PUBLIC, request, response,
					(req, resp, params) -> ToolLogServer.doLogInf("---- served " + params[0]));
		}
		catch (Exception e)
		{
			// Any failure in dispatch reaches the container as a ServletException.
			throw new ServletException(e);
		}
	}
}
