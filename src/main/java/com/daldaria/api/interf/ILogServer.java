/*
 * Server logging contract with debug, info, warning and error levels. Each level takes a bare
 * message or one tagged with module, class name and action. doLog takes the level as an int
 * instead. Configuration loads from a named file or from a string.
 */
package com.daldaria.api.interf;

public interface ILogServer
{
	
	void doLogDebug(final String msg);
	
	void doLogInf(final String msg);
	
	void doLogWarn(final String msg);
	
	void doLogErr(final String msg);
	
	void doLogErr(final Exception e);
	
	void doLogErr(final Exception e, final boolean isValid);
	
	void doLogDebug(final String module, final String className, final String action, final String msg);
	
	void doLogInf(final String module, final String className, final String action, final String msg);
	
	void doLogWarn(final String module, final String className, final String action, final String msg);
	
	void doLogErr(final String module, final String className, final String action, final String msg);
	
	/**
	 * The exception overloads put the exception first, unlike the message overloads where msg
	 * comes last.
	 */
	void doLogErr(Exception e, final String module, final String className, final String action);
	
	void doLogErr(Exception e, final boolean isValid, final String module, final String className, final String action);
	
	void doLog(final int level, final String module, final String className, final String action, final String msg);
	
	void doLoadConfigFile(final String fileName);
	
	void doLoadConfigString(final String config);
	
}
