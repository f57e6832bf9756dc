package com.daldaria.api.main;

import com.daldaria.common.util.CacheData;
import com.daldaria.process.ThreadManager;

import javax.servlet.http.HttpServletRequest;

public class APIThreshold
{

    private int maxCacheSize = 1000000;
	private int maxRequests = 120;
	private int windowMillis = 60000;

	private CacheData<Integer> requestCounts = null;

	/**
	 * @param interval time window, also the period of the cache check
	 * @param nbReq    max number of requests within the interval
	 */
	public APIThreshold(int interval, int nbReq)
	{
		maxRequests = nbReq;
		windowMillis = interval;
		requestCounts = new CacheData<>(maxCacheSize,windowMillis);
		Thread th = new Thread()
		{
			@Override
			public void run()
			{
				requestCounts.doCheckTime();
			};
		};
		// Periodically check the cached request counts
		ThreadManager.doExecuteInfini(th, windowMillis, windowMillis);
	}

	public boolean canBeLocked(HttpServletRequest request)
	{
		String ip = reqRateKey(request);
		Integer count = requestCounts.reqData(ip);
		if (count == null) count = 0;
		if (count >= maxRequests)
		{
			return true;
		}
		requestCounts.reqPut(ip, count + 1);
		return false;
	}

	public void doClear()
	{
		requestCounts.doClear();
	}

	// Behind a proxy, the last X-Forwarded-For entry is the one the proxy itself appended
	private static String reqRateKey(HttpServletRequest request)
	{
		String xfHeader = request.getHeader("X-FORWARDED-FOR");
		if (!API.API_PPROXY_CHECK || xfHeader == null || xfHeader.trim().isEmpty())
			return request.getRemoteAddr();
		String[] parts = xfHeader.split(",");
		String last = parts.length > 0 ? parts[parts.length - 1].trim() : "";
		return last.isEmpty() ? request.getRemoteAddr() : last;
	}
}
