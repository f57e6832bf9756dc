/*
 * A callback given the servlet request and response plus any extra parameters; it may throw any
 * exception.
 */
package com.daldaria.api.interf;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IServiceCallback
{
	void doCallBack(final HttpServletRequest request, final HttpServletResponse response, Object... params) throws Exception;
}
