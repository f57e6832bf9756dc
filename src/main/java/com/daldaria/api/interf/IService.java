/*
 * Handles a service call from its parsed JSON input and writes the result to the servlet response.
 */
package com.daldaria.api.interf;

import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

public interface IService
{
	
	void doService(final JSONObject jsIn, final HttpServletResponse response) throws Exception;
	
	
}
