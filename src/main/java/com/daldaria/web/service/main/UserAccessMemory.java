/*
 * Process-wide static table from session id to UserAccessInfo, sharing one idle timeout that
 * defaults to four hours. Lookups evict expired entries and refresh live ones. Puts sometimes
 * trigger a sweep that removes every expired entry.
 */
package com.daldaria.web.service.main;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class UserAccessMemory {

	private static Hashtable<Long, UserAccessInfo> sessions = new Hashtable<Long, UserAccessInfo>();
	/**
	 * 4 * 3600 * 1000 = 14,400,000 ms, which fits in int arithmetic before widening.
	 */
	private static long maxTimeout = 4 * 3600 * 1000;
	
	public static void doSetUserAccessMaxTimeOut(long timeout) {
		maxTimeout = timeout;
	}

	public static UserAccessInfo reqUserAccessInfo(Long sessionId) {
		UserAccessInfo info = sessions.get(sessionId);
		if (info != null) {
			if (!info.canAccess(maxTimeout)) {
				sessions.remove(sessionId);
				return null;
			}
			info.doRefresh();
		}
		return info;
	}

	@Deprecated
	public static UserAccessInfo doPutUserAccessInfo(Long sessionId) {
		try{
			// The cast yields 0 to 9, and only 0 passes ran % 100 == 0, so about one put in ten
			// runs a sweep.
			int ran=(int)(Math.random()*10);
			if(ran %100==0){
				doClearCache();
			}
		}catch(Exception e){
			//nothing
		}
		UserAccessInfo inf = new UserAccessInfo();
		sessions.put(sessionId, inf);
		return inf;
	}

	public static UserAccessInfo reqPutUserAccessInfo(Long sessionId) {
		return doPutUserAccessInfo(sessionId);
	}
	
	@Deprecated
	public static UserAccessInfo doRemoveUserAccessInfo(Long sessionId) {
		if(sessionId != null) {
			return sessions.remove(sessionId);
		}
		return null;
	}

	public static UserAccessInfo reqRemoveUserAccessInfo(Long sessionId) {
		return doRemoveUserAccessInfo(sessionId);
	}
	
	public static void doClearCache() {
		System.out.println("---- UserAccessMemory check and clear cache now="+new Date());
		// Locking the table's own monitor blocks other Hashtable calls during the sweep. Keys are
		// collected first because removing while iterating keySet would throw
		// ConcurrentModificationException.
		synchronized (sessions) {
			List<Long> toDel = new ArrayList<Long>();
			for (long key : sessions.keySet()) {
				UserAccessInfo uA = sessions.get(key);
				if (!uA.canAccess(maxTimeout)) {
					toDel.add(key);
				}
			}
			if (toDel.size() > 0) {
				for (Long k : toDel) {
					sessions.remove(k);
				}
			}
		}
	}

	public static long reqFreeSessionId(long sessionId) {
		while (sessions.containsKey(sessionId))
			sessionId++;
		return sessionId;
	}

}
