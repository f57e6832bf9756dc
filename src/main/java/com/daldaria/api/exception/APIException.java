/*
 * An exception recording where an API failure happened: an optional user id, a module, a class
 * name and a function name. It also holds either a wrapped cause or a text message. The reqNew
 * factories never return normally; each throws the exception it builds.
 */
package com.daldaria.api.exception;

public class APIException extends Exception
{

	/**
	 * Null whenever the exception was built without a user id.
	 */
	private Integer userId;
	private String module;
	private String className;
	private String functionName;
	private String message;
	
	/**
	 * Declared to return APIException but always throws it. Because it is declared as throws
	 * Exception, callers must catch or declare Exception, not just APIException.
	 */
	public static APIException reqNew(final Integer userId, final String module, final String clazz, final String funct, final Exception e) throws Exception
	{
		throw new APIException(userId, module, clazz, funct, e);
	}
	
	public static APIException reqNew(final String module, final String clazz, final String funct, final Exception e) throws Exception
	{
		throw new APIException(null, module, clazz, funct, e);
	}
	
	public static APIException reqNew(final String module, final String clazz, final String funct, final String msg) throws Exception
	{
		throw new APIException(null, module, clazz, funct, msg);
	}
	
	/**
	 * Wraps a cause only, so the user id, module, class and function getters all return null.
	 */
	public APIException(final Exception e)
	{
		super(e);
	}
	
	public APIException(final Integer userId, final String module, final String clazz, final String funct, final Exception e)
	{
		super(e);
		
		this.userId = userId;
		this.module = module;
		this.className = clazz;
		this.functionName = funct;
	}
	
	/**
	 * Stores msg both as the Throwable message and in the message field, which reqMsg prefers.
	 */
	public APIException(final Integer userId, final String module, final String clazz, final String funct, final String msg)
	{
		super(msg);
		
		this.userId = userId;
		this.module = module;
		this.className = clazz;
		this.functionName = funct;
		this.message = msg;
	}
	
	public APIException(final String module, final String clazz, final String funct, final Exception e)
	{
		super(e);
		
		this.module = module;
		this.className = clazz;
		this.functionName = funct;
	}
	
	public APIException(final String module, final String clazz, final String funct, final String msg)
	{
		super(msg);
		
		this.module = module;
		this.className = clazz;
		this.functionName = funct;
		this.message = msg;
	}

	
	public Integer reqUserId()
	{
		return userId;
	}
	
	public String reqModule()
	{
		return module;
	}
	
	public String reqClass()
	{
		return className;
	}
	
	public String reqFunct()
	{
		return functionName;
	}
	
	/**
	 * Falls back to getMessage when no text was stored. For the wrapping constructors that is the
	 * cause's toString, because Throwable(cause) takes it as the message.
	 */
	public String reqMsg()
	{
		if (message == null) {
			return getMessage();
		}
		else {
			return message;
		}
	}
	
}
