package com.daldaria.web.service.filter.security.ddos;

import com.daldaria.web.service.common.CIDRTool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Rate-limits requests per client address. A sender that makes too many hits too quickly is
 * quarantined, and its requests are closed without being passed on.
 */
public final class HitSpamFilter  implements Filter
{
	private FilterConfig filterConfig=null;
	private QuarantineController quarantineController;
	private Map<String, Object> quarantineParams = new HashMap<String, Object>();  
	private int periodCheck = 60000;//default is 1 min
	/**
	 * This is computed from the initial periodCheck, so it stays 180000 ms unless PeriodBlock is
	 * configured.
	 */
	private int periodBlock = 3*periodCheck;//default is 3 min
	private int hitThreshold=100;//hit in 'hitPeriod', it's default is 100
	private long hitPeriod=100;//time (milliseconds) of hit history used to decide whether to block this ip or not
	private String triggerPrefixSuffix="";
	private HashMap<String, PrefixCounter> prefixCounters;

    @Override
	public void init(FilterConfig filterConf) throws ServletException
	{
		prefixCounters = new HashMap<String, PrefixCounter>();
		filterConfig=filterConf;
		System.out.println("\nHitSpamFilter Initialization!!!");
		if(filterConfig!=null)
		{
			//read the filter settings from the init parameters
			filterConfig.getServletContext().setAttribute("prefixCounter", prefixCounters);
			// Every init parameter must be present and numeric. A missing one makes parseInt throw
			// NumberFormatException, and init fails.
			periodCheck = Integer.parseInt(filterConf.getInitParameter("PeriodCheck"));
			periodBlock = Integer.parseInt(filterConf.getInitParameter("PeriodBlock"));			
			hitThreshold = Integer.parseInt(filterConf.getInitParameter("HitThreshold"));			
			hitPeriod = Integer.parseInt(filterConf.getInitParameter("HitPeriod"));
			triggerPrefixSuffix="/"+filterConf.getInitParameter("TriggerPrefixLength");
		}
			
		// The controller shares this map and sweeps it every periodCheck ms, so it must be created
		// after the settings are read.
		quarantineController =  new QuarantineController(prefixCounters, periodCheck, quarantineParams);
		quarantineController.start();		
	}
	
    @Override
	public void destroy()
	{
    	quarantineController.stop();
		filterConfig=null;
	}
	
    @Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String remoteAddr = request.getRemoteAddr();
		// Hits are counted per network: the client's network address under TriggerPrefixLength.
		String prefix = new CIDRTool(remoteAddr + triggerPrefixSuffix).reqAddressNetwork() + triggerPrefixSuffix;
		PrefixCounter prefixCounter;
		// The lookup, insert and hit all run under the map lock that the sweeper thread holds
		// while pruning, so a counter cannot be removed between being fetched and being hit.
		synchronized( prefixCounters )
		{
			prefixCounter = prefixCounters.get( prefix );
			if( prefixCounter == null )
			{
				prefixCounter = new PrefixCounter( hitPeriod, hitThreshold, periodBlock );
				prefixCounters.put( prefix, prefixCounter );
			}
			prefixCounter.doHit();
		}
		
		request.getServletContext().log("DDOS filter begin with : "+prefix);
		//Quarantined sender: close the response and do not pass the request on
		if(prefixCounter.canBeQuanrantined())
		{
			request.getServletContext().log("Deny by spam "+prefix);
			response.getWriter().close();
		}
		else
			chain.doFilter(request, response);	
	}
}
