package com.daldaria.process;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Shared scheduler for one-shot tasks, plus one single-thread scheduler per
 * recurring task so that each recurring task can be stopped on its own.
 */
public class ThreadManager {

	// default setting
	private static final int DEFAULT_POOL_SIZE = 10;

	private static final int MAX_POOL_SIZE = 20;

	// pool, scheduler
	private static int poolSize = DEFAULT_POOL_SIZE;

	/**
	 * One-shot tasks from every doExecute overload share this pool. Recurring tasks never run on
	 * it.
	 */
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(poolSize);

	private static boolean closed = false;

	/**
	 * There is one entry per Runnable. Scheduling the same Runnable again first stops the
	 * scheduler of its entry, then replaces the entry.
	 */
	private static Hashtable<Runnable, ScheduledExecutorService> recurringTasks = new Hashtable<Runnable, ScheduledExecutorService>();

	/**
	 * doSetNbThread
	 *
	 * @param nb the nbThread to set
	 */
	public static void doSetNbThread(int nb) {
		// A size of 0 or 1 falls back to the default of 10 threads.
		if (nb <= 1) {
			poolSize = DEFAULT_POOL_SIZE; // Default
		} else {
			poolSize = nb;
		}

		if (scheduler != null) {
			// Replacing the pool drops any one-shot task still waiting on the old pool and
			// interrupts the ones running.
			scheduler.shutdownNow();
		}

		scheduler = Executors.newScheduledThreadPool(poolSize);
	}

	/**
	 * doExecute
	 *
	 *
	 * @param thread
	 */
	public static void doExecute(Runnable thread) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		// scheduler
		if (scheduler == null) {
			scheduler = Executors.newScheduledThreadPool(poolSize);
		}

		scheduler.execute(thread);
	}

	/**
	 * doExecute
	 *
	 *
	 * @param thread
	 * @param waitTimeBefore - milli-seconds
	 */
	public static void doExecute(Runnable thread, long waitTimeBefore) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		scheduler.schedule(thread, waitTimeBefore, TimeUnit.MILLISECONDS);
	}

	/**
	 * Support Many Units
	 * 
	 * @param thread
	 * @param waitTimeBefore
	 * @param unit
	 */
	public static void doExecute(Runnable thread, long waitTimeBefore, TimeUnit unit) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		scheduler.schedule(thread, waitTimeBefore, unit);
	}

	/**
	 * doExecuteInfini
	 *
	 * @param thread
	 * @param dateBegin    - first run date; if in the past, moved forward by whole intervals
	 * @param intervalNext : milli-seconds (example 1000 for 1 second, 60000 for 1
	 *                     minute)
	 */
	public static void doExecuteInfini(Runnable thread, Date dateBegin, long intervalNext) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		// time to begin
		long now = new Date().getTime();

		if (dateBegin == null) { // date now
			dateBegin = new Date();
		}

		long waitTimeBefore = dateBegin.getTime(); // milli-seconds

		// check to next
		while (waitTimeBefore < now) {
			waitTimeBefore += intervalNext;
		}

		waitTimeBefore = waitTimeBefore - now;

		doRemoveInfini(thread);
		// scheduler hold the runnable thread to be stopped
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);
		recurringTasks.put(thread, singleScheduler);

		// With a fixed delay, each run starts intervalNext after the previous one ends, so runs
		// drift later than the dateBegin grid.
		singleScheduler.scheduleWithFixedDelay(thread, waitTimeBefore, intervalNext, TimeUnit.MILLISECONDS);
	}

	/**
	 * doExecuteInfini Support many units
	 *
	 * @param thread
	 * @param dateBegin    - first run date; if in the past, moved forward by whole intervals
	 * @param intervalNext : interval in the given unit
	 * @param unit
	 */
	public static void doExecuteInfini(Runnable thread, Date dateBegin, long intervalNext, TimeUnit unit) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		// time to begin
		long now = new Date().getTime();

		if (dateBegin == null) { // date now
			dateBegin = new Date();
		}

		long waitTimeBefore = dateBegin.getTime(); // milli-seconds

		// check to next
		while (waitTimeBefore < now) {
			// This is the same forward stepping, with the interval converted to milliseconds for
			// the comparison.
			waitTimeBefore += unit.toMillis(intervalNext);
		}

		waitTimeBefore = waitTimeBefore - now;

		doRemoveInfini(thread);
		// scheduler hold the runnable thread to be stopped
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);
		recurringTasks.put(thread, singleScheduler);

		singleScheduler.scheduleWithFixedDelay(thread, waitTimeBefore, intervalNext, unit);
	}

	/**
	 * doExecuteInfini : within TimeUnit.MILLISECONDS
	 *
	 * @param thread
	 * @param waitTime : waitTime delay
	 * @param interval ; interval between the end of one execution and the
	 *                 beginning of the next
	 */
	public static void doExecuteInfini(Runnable thread, long waitTime, long interval) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		doRemoveInfini(thread);
		// scheduler hold the runnable thread to be stopped
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);
		recurringTasks.put(thread, singleScheduler);

		singleScheduler.scheduleWithFixedDelay(thread, waitTime, interval, TimeUnit.MILLISECONDS);
	}

	/**
	 * doExecuteInfini - Support many units
	 *
	 * @param thread
	 * @param waitTimeBefore : waitTime delay
	 * @param intervalNext   ; interval between the end of one execution and the
	 *                       beginning of the next
	 * @param unit
	 */
	public static void doExecuteInfini(Runnable thread, long waitTimeBefore, long intervalNext, TimeUnit unit) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		doRemoveInfini(thread);
		// scheduler hold the runnable thread to be stopped
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);
		recurringTasks.put(thread, singleScheduler);

		singleScheduler.scheduleWithFixedDelay(thread, waitTimeBefore, intervalNext, unit);
	}

	/**
	 * doExecuteInfini
	 *
	 * @param thread
	 * @param waitTimeBefore : within milliseconds
	 */
	public static void doExecuteInfini(Runnable thread, long waitTimeBefore) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		doRemoveInfini(thread);
		// The initial delay is also the gap between runs, so it must be positive, since a fixed
		// delay of zero or less is rejected.
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);

		recurringTasks.put(thread, singleScheduler);

		// interval same waitTime
		singleScheduler.scheduleWithFixedDelay(thread, waitTimeBefore, waitTimeBefore, TimeUnit.MILLISECONDS);
	}

	/**
	 * doExecuteInfini
	 *
	 * @param thread
	 * @param waitTimeBefore : within units
	 * @param unit
	 */
	public static void doExecuteInfini(Runnable thread, long waitTimeBefore, TimeUnit unit) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		doRemoveInfini(thread);
		ScheduledExecutorService singleScheduler = Executors.newScheduledThreadPool(1);

		recurringTasks.put(thread, singleScheduler);

		// interval same waitTime
		singleScheduler.scheduleWithFixedDelay(thread, waitTimeBefore, waitTimeBefore, unit);
	}

	/**
	 * doRemoveInfini
	 *
	 * @param thread
	 */
	public static void doRemoveInfini(Runnable thread) {
		if (closed) {
			return;
		}

		if (thread == null) {
			return;
		}

		ScheduledExecutorService singleScheduler = recurringTasks.get(thread);

		// check thread to be removed and call to stop
		if (singleScheduler != null) {
			// check shutdown
			if (!singleScheduler.isTerminated()) {
				// shutdownNow cancels future runs and interrupts a run in progress. The wait gives
				// that run up to 5 seconds to finish.
				singleScheduler.shutdownNow();

				// check
				try {
					singleScheduler.awaitTermination(5, TimeUnit.SECONDS);
				} catch (Exception ex) {
				}
			}

			// remove
			recurringTasks.remove(thread);
		}
	}

	/**
	 * doCloseAll
	 *
	 *
	 * @param params - ignored
	 */
	public static synchronized void doCloseAll(Object... params) {
		// do shutdown
		shutdown();
	}

	/**
	 * shutdown.
	 */
	private synchronized static void shutdown() {
		if (closed) {
			return;
		}

		// This is set before the pools are stopped, so every doExecute and doRemoveInfini call
		// from now on is ignored, including calls from tasks still finishing.
		closed = true;

		if (scheduler != null) {
			// shutdown
			scheduler.shutdownNow();

			// check
			try {
				scheduler.awaitTermination(5, TimeUnit.SECONDS);
			} catch (Exception ex) {
			}

			// assign
			scheduler = null;
		}

		if (recurringTasks != null) {
			// Locking the Hashtable keeps put and remove from other threads out while its values
			// are iterated.
			synchronized (recurringTasks) {
				for (ScheduledExecutorService singleScheduler : recurringTasks.values()) {
					// check shutdown
					if (!singleScheduler.isTerminated()) {
						singleScheduler.shutdownNow();

						// check
						try {
							singleScheduler.awaitTermination(5, TimeUnit.SECONDS);
						} catch (Exception ex) {
						}
					}
				}

				// clear
				recurringTasks.clear();
			}
		}
	}

	/**
	 * The demo runs 100 one-shot prints at random delays under one second, plus a line printed
	 * every second. It stops everything after 10 seconds.
	 */
	private static void runDemo() throws InterruptedException {

		for (int i = 0; i < 100; i++) {
			int j = i;

			Thread t = new Thread() {
				@Override
				public void run() {
					System.out.println(j);
				}
			};

			// Run the thread after x milli-seconds
			doExecute(t, (int) (Math.random() * 1000));
		}

		// infinity
		Thread inf = new Thread() {
			@Override
			public void run() {
				try {
					System.out.println("---------------------------------");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// infinity
		doExecuteInfini(inf, 1000);

		Thread.sleep(10000);

		shutdown();
	}

	/**
	 * doSleep - try catch
	 *
	 *
	 * @param timeSleep
	 */
	public static void doSleep(long timeSleep) {
		try {
			// The interrupt is swallowed and the thread's interrupted status stays cleared.
			Thread.sleep(timeSleep);
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) throws InterruptedException {
		runDemo();
	}

}
