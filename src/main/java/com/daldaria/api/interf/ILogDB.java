package com.daldaria.api.interf;

/**
 * The two doLog overloads differ only in the third parameter: an Integer log module or a String
 * class name. A bare null there is ambiguous and needs a cast.
 */
public interface ILogDB
{

	/**
	 * 
	 * Writes a log entry.
	 * 
	 * @param userId
	 * @param userModule
	 * @param logModule
	 * @param logLevel
	 * @param logText
	 * @param args
	 */
	void doLog(Integer userId, Integer userModule, Integer logModule, Integer logLevel,
			Object logText, Object... args);

	/**
	 * 
	 * Writes a log entry.
	 * 
	 * @param userId
	 * @param userModule
	 * @param className
	 * @param logLevel
	 * @param msg
	 * @param args
	 */
	void doLog(final Integer userId, final Integer userModule, final String className,
			final Integer logLevel, final Object msg, final Object... args);

}
