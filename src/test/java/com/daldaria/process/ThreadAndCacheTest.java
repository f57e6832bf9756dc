/*
 * Exercises ThreadManager's one-shot and recurring scheduling, HNVThread's stop flag, and
 * CacheData's put, get, delete, age check and background expiry, all observed from the test
 * thread. Each wait is a bounded poll or latch, so a slow machine fails on a timeout instead of
 * hanging.
 */
package com.daldaria.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldaria.common.tool.ToolSystem;
import com.daldaria.common.util.CacheData;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadAndCacheTest {

	@Test
	public void oneShotAndRecurringTasks() throws Exception {
		CountDownLatch once = new CountDownLatch(1);
		ThreadManager.doExecute(once::countDown, 50);
		assertTrue(once.await(5, TimeUnit.SECONDS));

		AtomicInteger runs = new AtomicInteger();
		Runnable task = runs::incrementAndGet;
		ThreadManager.doExecuteInfini(task, 20, 20);
		// scheduled again: the new schedule replaces the first one
		ThreadManager.doExecuteInfini(task, 20, 20);
		// Polls up to 100 × 20 ms, about 2 s, until the recurring task has run at least three
		// times.
		for (int i = 0; i < 100 && runs.get() < 3; i++) {
			Thread.sleep(20);
		}
		assertTrue(runs.get() >= 3);
		// After removal the count must stay flat for 200 ms, which holds only if neither schedule
		// of the task is still running.
		ThreadManager.doRemoveInfini(task);
		int stopped = runs.get();
		Thread.sleep(200);
		assertEquals(stopped, runs.get());

		CountDownLatch hnv = new CountDownLatch(1);
		HNVThread t = new HNVThread() {
			@Override
			public void run() {
				// The loop ends only when doStopNow sets isStopped, so the latch opening proves
				// the thread saw the flag.
				while (!isStopped) {
					HNVThread.doSleep(10);
				}
				hnv.countDown();
			}
		};
		t.start();
		t.doStopNow();
		assertTrue(hnv.await(5, TimeUnit.SECONDS));
		ToolSystem.doGC();
	}

	@Test
	public void cachePutsGetsExpiresAndDeletes() throws Exception {
		CacheData<String> cache = new CacheData<>(10, 100000);
		for (int i = 0; i < 10; i++) {
			cache.reqPut("k" + i, "v" + i);
		}
		assertEquals("v3", cache.reqData("k3"));
		assertEquals("v3", cache.reqDel("k3"));
		assertNull(cache.reqData("k3"));
		// 30 % of the 10 places: three entries that are still there
		assertEquals(3, cache.reqDel(30).stream().filter(v -> v != null).count());
		// Ten entries, minus k3, minus the three removed by the 30 % delete, leaves six.
		assertEquals(6, cache.reqSize());
		cache.reqDel(95);
		// The assertion shows that a 95 % delete removes all six remaining entries.
		assertEquals(0, cache.reqSize());

		CacheData<String> shortLived = new CacheData<>();
		shortLived.reqPut("a", "1");
		// The entry was just put, so it is not older than 10000 ms; the call returns null and
		// keeps it.
		assertNull(shortLived.reqCheckIfOld("a", 10000));
		Thread.sleep(30);
		assertEquals("1", shortLived.reqCheckIfOld("a", 10));
		// The age check that returned the value also removed the entry.
		assertNull(shortLived.reqData("a"));

		shortLived.reqPut("b", "2");
		shortLived.reqPut("c", "3");
		Thread.sleep(100);
		// Renewing c's time means that after the 100 ms sleep only b is older than 50 ms.
		shortLived.doRefresh("c");
		assertEquals("2", shortLived.reqCheckIfOld("b", 50));
		assertNull(shortLived.reqCheckIfOld("c", 50));
		CacheData<String> expiring = new CacheData<>(10, 50, 100000);
		expiring.reqPut("x", "1");
		Thread.sleep(100);
		expiring.doRefreshAll();
		// Waits up to 50 × 100 ms for the background sweep to empty the cache.
		for (int i = 0; i < 50 && expiring.reqSize() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, expiring.reqSize());

		// the recurring expiry check goes on while entries are put
		CacheData<String> busy = new CacheData<>(100000, 20, 5);
		// Keeps putting entries for 500 ms while the expiry check runs every few milliseconds.
		long end = System.currentTimeMillis() + 500;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			busy.reqPut("p" + i, "v");
		}
		// After puts stop, allows about 1 s for every entry to expire.
		for (int i = 0; i < 50 && busy.reqSize() > 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(0, busy.reqSize());
	}
}
