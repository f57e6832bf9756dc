package com.daldaria.web.service.filter.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RestStyleFilter implements Filter {

	/**
	 * This value is shared by every instance of this filter.
	 */
	private static String apiName = "api";

	public static void doSetAPIName(String name) {
		apiName = name;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest request = (HttpServletRequest) req;

		String requestURI = request.getRequestURI();
		
		String apiPath = "/"+apiName+"/";
		String newURI = "/"+apiName;

		// Only URIs containing apiPath, trailing slash included, are rewritten. Anything else
		// continues down the chain.
		if (requestURI.contains(apiPath)) {

			try {
				// REST style - that means the path is begin with /api/
				String toReplace = requestURI.substring(requestURI.indexOf(apiPath) + apiPath.length() -1); // begin with /

				// Example with apiName api: /ctx/api/user/get/id=5 gives /user/get/id=5, which
				// forwards to /api?sv_class=user&sv_name=get&id=5.
				String path[] = splitPath(toReplace);

				if (path == null || path.length == 0) {
					// no segments: forward to the plain api path
					req.getRequestDispatcher(newURI).forward(req, res);
					return;
				}

				if (path.length >= 1) {
					path[0] = "sv_class=" + path[0];
				}

				if (path.length >= 2) {
					path[1] = "sv_name=" + path[1];
				}

				String newPath = String.join("&", path);

				System.out.println("---REST style : " + requestURI + " => redirect from: " + toReplace + " - to:" + newPath);

				newURI += "?" + newPath;
				
				// Continue with new path
				req.getRequestDispatcher(newURI).forward(req, res);
			} catch (Exception ex) {
				throw new ServletException("Cannot parse this url request");
			}

			return;
		}

		// else go with traditional url
		chain.doFilter(req, res);
	}

	@Override
	public void destroy() {

	}

	/**
	 * splitPath
	 *
	 *
	 * @param path - begin with "/"
	 * @return the path segments, or null if there are none
	 * @throws Exception
	 */
	private static String[] splitPath(String path) throws Exception {
		if (path == null || path.length() == 0) {
			return null;
		}

		// Backslashes, ? and & all become separators, so any of them splits segments.
		path = path.replace("\\", "/");
		path = path.replace("?", "/");
		path = path.replace("&", "/");

		// check start with
		while (path.startsWith("/")) {
			path = path.substring(1);
		}

		if (path.length() == 0) {
			return null;
		}

		// Inner empty segments such as a//b are kept, while trailing ones are dropped.
		return path.split("/");
	}

}
