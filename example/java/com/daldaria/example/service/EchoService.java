package com.daldaria.example.service;

import com.daldaria.api.interf.IService;
import com.daldaria.data.json.JSONObject;

import javax.servlet.http.HttpServletResponse;

/**
 * The example service: answers the JSON it was given.
 */
public class EchoService implements IService
{
	public static final String SV_CLASS = "echo";

	@Override
	public void doService(JSONObject jsIn, HttpServletResponse response) throws Exception
	{
		response.getWriter().print(jsIn.toJSONString());
	}
}
