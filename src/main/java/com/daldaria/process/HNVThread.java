package com.daldaria.process;

import java.util.Date;

/**
 * Base thread that can be asked to stop; its id is the creation time in milliseconds.
 */
public abstract class HNVThread extends Thread {

	public boolean isStopped = false;

	protected long id;

	/**
	 * able to be stopped
	 * 
	 * @return true once a stop has been requested
	 */
	public boolean canBeStopped() {
		return this.isStopped;
	}

	/**
	 * The flag is set before interrupting, so a run loop woken from sleep already sees the stop
	 * request.
	 */
	public void doStopNow() {
		this.isStopped = true;
		interrupt();
	}

	public static void doSleep(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}

	public HNVThread() {
		super();
		this.id = new Date().getTime();
	}
}
