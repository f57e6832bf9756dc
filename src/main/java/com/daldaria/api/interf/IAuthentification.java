/*
 * Checks whether a request, user id or IAutUser holds given rights, or whether a request passes a
 * token-group and function check. Also resolves a request to its user or user id.
 */
package com.daldaria.api.interf;

import javax.servlet.http.HttpServletRequest;

public interface IAuthentification
{
	
	boolean canAuthorize(final HttpServletRequest request, final String tokGroup, final String function);
	
	boolean canAuthorize(final HttpServletRequest request, final Integer... rights);
	
	boolean canAuthorize(final int userId, final Integer... rights);
	
	boolean canAuthorize(final IAutUser user, final Integer... rights);
	
	Integer reqUserId(final HttpServletRequest request);
	
	IAutUser reqUser(final HttpServletRequest request);
	
}
