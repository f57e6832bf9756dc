/*
 * Per-session record of creation and last-access times in epoch milliseconds, an arbitrary saved
 * object and a servlet session id. canAccess measures idle time since the last refresh, so each
 * use must call doRefresh to keep the record alive.
 */
package com.daldaria.web.service.main;

import java.util.Date;

public class UserAccessInfo{
	private long createTime = 0L;
	private long lastAccessTime = 0L;
	private Object savedInfo = null;
	private String jsessionId = null;

	public UserAccessInfo() {
		this.createTime = new Date().getTime();
		this.lastAccessTime = this.createTime;
	}
	
	@Deprecated
	public void refresh(){
		this.lastAccessTime = new Date().getTime();
	}
	
	public void doRefresh(){
		this.lastAccessTime = new Date().getTime();
	}

	public boolean canAccess(long maxTimeout) {
		long now = new Date().getTime();
		// Idle time equal to the timeout still passes: with a timeout of 1000 ms, 1000 ms idle
		// gives true and 1001 ms gives false.
		if (now - this.lastAccessTime > maxTimeout) {
			return false;
		}
		return true;
	}
	
	@Deprecated
	public void setSavedInfo(Object o) {
		this.savedInfo = o;
	}
	
	@Deprecated
	public Object getSavedInfo() {
		return this.savedInfo;
	}
	
	public Object reqSavedInfo() {
		return this.savedInfo;
	}
	
	public String reqJSessionID() {
		return this.jsessionId;
	}
	
	public void doSetSavedInfo(Object o) {
		this.savedInfo = o;
	}
	
	public void doSetJSessionID(String sId) {
		this.jsessionId = sId;
	}
	
}
