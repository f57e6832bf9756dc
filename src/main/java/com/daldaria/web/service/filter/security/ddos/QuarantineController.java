/*
 * Runs a background thread that sweeps the shared counter map every checkPeriod milliseconds. Each
 * sweep locks the map, lets each counter end an elapsed quarantine through doHeartBeat, and then
 * removes counters whose history has aged out. The start method launches the thread, and the stop
 * method wakes and ends it.
 */
package com.daldaria.web.service.filter.security.ddos;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QuarantineController implements Runnable
{
	private HashMap<String, PrefixCounter> prefixCounters;
	private long checkPeriod;
	private Thread thread = null;
	private boolean running = true;

	public QuarantineController( HashMap<String, PrefixCounter> prefixes, long quarantineCheckTime, Map<String, Object> params )
	{
		prefixCounters = prefixes;
		checkPeriod = quarantineCheckTime;
	}

	public synchronized void start()
	{
		// Calling start again stops the earlier loop before it creates a new thread.
		if( thread != null )
			stop();

		try
		{
			Thread.sleep( 500 );

			thread = new Thread( this );
			running = true;
			thread.start();
		} catch( InterruptedException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void run()
	{
		while( running )
		{
			synchronized( prefixCounters )
			{
				long now = System.currentTimeMillis();
				for( Iterator<String> iter = prefixCounters.keySet().iterator(); iter.hasNext(); )
				{
					String prefix = iter.next();
					PrefixCounter prefixCounter = prefixCounters.get( prefix );
					prefixCounter.doHeartBeat();
					if( prefixCounter.isExpired( now ) )
						iter.remove();
				}
			}

			try
			{
				// The wait releases this object's monitor, so stop can enter, set running to false
				// and notifyAll to end the wait early; the loop then exits.
				this.wait( checkPeriod );
			} catch( InterruptedException e )
			{
				e.printStackTrace();
				return;
			}
		}
	}

	public synchronized void stop()
	{
		this.running = false;
		this.notifyAll();
	}
}
