package com.daldaria.web.service.loader;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service called with the HTTP request, the response and extra parameters.
 */

public interface ServiceInterface  extends ServiceLayer
{
	/**
	 * params carries call-specific extra arguments; writing the response may throw IOException.
	 */
	public void doService(HttpServletRequest req,HttpServletResponse resp,Object... params) throws RuntimeException, IOException;
}
