package com.daldaria.web.service.main;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncHelper
{
	/**
	 * Starts asynchronous processing of the request and response, ending after timeout milliseconds.
	 */
	public static AsyncContext reqAsyncContext(HttpServletRequest request, HttpServletResponse response, long timeout)
	{
		AsyncContext asyncContext = request.startAsync(request, response);
		asyncContext.setTimeout(timeout);
		return asyncContext;
	}
}
