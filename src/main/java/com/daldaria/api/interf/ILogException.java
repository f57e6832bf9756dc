/*
 * Logs an exception, alone or with the user id and the module, class and action where it arose.
 */
package com.daldaria.api.interf;

public interface ILogException
{
	
	void doLogErr(final String module, final String className, final String action, final Integer userId,
			final Exception e);
	
	void doLogErr(final Integer userId, final Exception e);
	
	void doLogErr(final Exception e);
	
	
}
