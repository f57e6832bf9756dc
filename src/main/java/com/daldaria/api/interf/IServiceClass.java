/*
 * A ServiceLayer that serves a servlet request and response, given a session id string and extra
 * parameters; it may throw any exception.
 */
package com.daldaria.api.interf;

import com.daldaria.web.service.loader.ServiceLayer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServiceClass extends ServiceLayer
{
	
	void doService(final HttpServletRequest request, final HttpServletResponse response, final String sessId, final Object... params) throws Exception;

}
