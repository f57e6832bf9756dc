/*
 * Counts hits for one key over a sliding time window and switches to a quarantined state once the
 * window holds quarantineHitThreshold hits. While quarantined, every hit resets the history to
 * that single hit, so quarantine lasts until no hit arrives for more than maxQuarantinePeriod.
 * Requests call doHit, while a periodic sweeper calls doHeartBeat and isExpired; the synchronized
 * methods share the history list and flag.
 */
package com.daldaria.web.service.filter.security.ddos;

import java.util.Iterator;
import java.util.LinkedList;

public class PrefixCounter
{
	private LinkedList<Long> hitHistory;
	private boolean quarantined;

	private long hitHistoryPeriod;
	private long quarantineHitThreshold;
	private long maxQuarantinePeriod;

	public PrefixCounter( long hitHistoryPeriod, long quarantineHitThreshold, long maxQuarantinePeriod )
	{
		this.hitHistoryPeriod = hitHistoryPeriod;
		this.quarantineHitThreshold = quarantineHitThreshold;
		this.maxQuarantinePeriod = maxQuarantinePeriod;

		hitHistory = new LinkedList<Long>();
		quarantined = false;
	}

	public synchronized void doHit()
	{
		if( quarantined )
		{
			recordQuarantinedHit();

		} else
			recordNormalHit();
	}

	public synchronized void doHeartBeat()
	{
		if( quarantined )
		{
			long now = System.currentTimeMillis();
			checkQuarantineExpiry( now );
			if( !quarantined )
			{
				hitHistory.clear();
				hitHistory.add( now );
			}
		}
	}

	private boolean recordQuarantinedHit()
	{
		long now = System.currentTimeMillis();

		checkQuarantineExpiry( now );

		// Only the newest timestamp is kept, so steady traffic keeps the quarantine from expiring.
		hitHistory.clear();
		hitHistory.add( now );

		return quarantined;

	}

	private boolean recordNormalHit()
	{
		long now = System.currentTimeMillis();

		addHit( now );
		int hitCounts = hitHistory.size();

		if( hitCounts >= quarantineHitThreshold )
		{
			hitHistory.clear();
			hitHistory.add( now );
			quarantined = true;
		}

		return quarantined;
	}

	private void addHit( long millis )
	{
		for( Iterator<Long> iter = hitHistory.iterator(); iter.hasNext(); )
		{
			long elementMillis = iter.next();
			// With hitHistoryPeriod 100, a hit at 1000 is dropped when a hit arrives at 1101
			// (1000+100 < 1101) but kept at 1100.
			if( elementMillis + hitHistoryPeriod < millis )
				iter.remove();
		}

		hitHistory.add( millis );
	}

	private void checkQuarantineExpiry( long now )
	{
		// The list is never empty here, because every path into quarantine leaves the current
		// timestamp in it.
		long last = hitHistory.getLast();

		if( now - last > maxQuarantinePeriod )
			quarantined = false;
	}

	public boolean canBeQuanrantined()
	{
		return quarantined;
	}

	public synchronized boolean isExpired( long now )
	{
		if( quarantined )
			return false;
		// A quarantined counter is never reported expired, so the sweeper keeps it until
		// doHeartBeat lifts the quarantine.
		return hitHistory.isEmpty() || hitHistory.getLast() + hitHistoryPeriod < now;
	}
}
