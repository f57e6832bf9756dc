/*
 * A user's id and its rights check, which takes rights as varargs or as a collection.
 */
package com.daldaria.api.interf;

import java.util.Collection;

public interface IAutUser
{
	Integer reqUserId();
	
	boolean canAuthorize(Integer... args); 
	
	boolean canAuthorize(Collection<Integer> rights); 
	
}
