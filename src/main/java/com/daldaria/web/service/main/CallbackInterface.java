/*
 * Callback contract receiving the servlet request, response and any extra arguments, able to throw
 * servlet or I/O errors.
 */
package com.daldaria.web.service.main;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CallbackInterface {
	void doCallBack(HttpServletRequest req, HttpServletResponse resp, Object ...args) throws ServletException, IOException;
}
