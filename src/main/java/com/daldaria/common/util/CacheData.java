package com.daldaria.common.util;

import com.daldaria.process.ThreadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class cache data using Java.
 */
public class CacheData<T> {

	private static final int DEFAULT_REMOVE_PERCENT = 30;
	private Hashtable<String, Long> timestamps = new Hashtable<String, Long>();
	private Hashtable<String, T> data = new Hashtable<String, T>();
	private int maxSize = 1000;
	private int expireTime = 60000;

	public CacheData() {
	}

	private CacheData(int cache_size){
		maxSize = cache_size;
	}

	public CacheData(int cache_size, int cache_time){
		maxSize = cache_size;
		expireTime = cache_time;
		if (expireTime<=0) expireTime = 10*60000;
		startAutoCheck();
	}

	public CacheData(int cache_size, int cache_time, int time_check){
		maxSize = cache_size;
		expireTime = cache_time;
		if (expireTime<=0) expireTime = 10*60000;
		doCheckTimeAuto(time_check);
	}

	/*
	 * synchronize is to avoid concurrent access
	 */
	public synchronized T reqData(String key) {
		return data.get(key);
	}

	/*
	 * synchronize is to avoid concurrent access
	 */
	public synchronized List<T> reqPut(String key, T value) {
		List<T> lst = null;
		if (data.size()>maxSize) {
			lst = reqDel(DEFAULT_REMOVE_PERCENT);
		}
		long now = (new Date()).getTime();
		timestamps.put(key, now);
		data.put(key, value);
		return lst;
	}

	public boolean canHave(String key) {
		return data.containsKey(key);
	}

	/*
	 * synchronize is to avoid concurrent access
	 */
	public synchronized T reqDel(String key) {
		timestamps.remove(key);
		return data.remove(key);
	}

	/*
	 * synchronize is to avoid concurrent access
	 * percent >= 90 empties the whole cache
	 */
	public synchronized List<T> reqDel(int percent){
		if (percent>100) percent=100;
		if (percent<0) percent=10;
		List<T> lst = new ArrayList<T>();

		if (percent<90) {
			Set<String> keys = timestamps.keySet();
			int nbRem = (percent*maxSize)/100;
			Iterator<String> iterator = keys.iterator();
			while(iterator.hasNext()){
				String k = iterator.next();
				lst.add(data.remove(k));
				iterator.remove();
				nbRem--;
				if (nbRem<=0) break;
			}
		}
		else {
			lst.addAll(data.values());
			data.clear();
			timestamps.clear();
		}

		return lst;
	}

	/*
	 * synchronize is to avoid concurrent access
	 */
	public synchronized List<T> doClear(){
		List<T> lst = new ArrayList<T>();
		lst.addAll(data.values());
		data.clear();
		timestamps.clear();
		return lst;
	}

	// If expired after this time
	public T reqCheckIfOld(String key, Integer timeLim) {
		if(timeLim==null)
			timeLim=expireTime;
		Long time = timestamps.get(key);
		if (time==null) return null;
		time = time + timeLim;
		long now = (new Date()).getTime();
		if (now>time){
			return reqDel(key);
		}
		return null;
	}

	// if expired
	public T reqCheckIfOld(String key){
		Long time = timestamps.get(key);
		if (time==null) return null;
		time = time + expireTime;
		long now = (new Date()).getTime();
		if (now>time){
			return reqDel(key);
		}
		return null;
	}

	// reset the timestamp of an existing key
	public void doRefresh(String key) {
		Long time = timestamps.get(key);
		if (time==null) return;
		long now = (new Date()).getTime();
		timestamps.put(key, now);
	}

	private Thread checkThread = null;
	// the one-shot check of doRefreshAll, apart from the recurring one of doCheckTimeAuto
	private Thread refreshThread = null;

	// check all the keys to see if expired
	public void doRefreshAll(){

		if (refreshThread!=null) return;

		if (timestamps.size()==0) return;

		refreshThread = new Thread(){
			public void run(){
				List<String> lst = new ArrayList<String>();
				long now = (new Date()).getTime();

				// the lock of reqPut and reqDel, so the keys do not change while they are read
				synchronized(CacheData.this){
					Set<String> keys = timestamps.keySet();

					for(String k:keys){
						long time = timestamps.get(k) + expireTime;
						if (now>time){
							lst.add(k);
						}
					}
					// remove the keys
					for(String k:lst){
						timestamps.remove(k);
						data.remove(k);
					}
				}

				refreshThread = null;
			}
		};
		ThreadManager.doExecute(refreshThread,1000);
	}

	// check all the keys to see if expired
	public void doCheckTime(){

		if (timestamps.size()==0) return;

		synchronized(this){
			long now = (new Date()).getTime();

			Set<String> keys = timestamps.keySet();

			for(Iterator<String> it = keys.iterator();it.hasNext();){
				String k = it.next();
				long time = timestamps.get(k) + expireTime;
				if (now>time){
					it.remove();
					data.remove(k);
				}
			}
		}
	}

	// auto check the cache to see if expired
	private void startAutoCheck(){
		doCheckTimeAuto(expireTime/10);
	}

	// auto check the cache to see if expired
	public void doCheckTimeAuto(int interval){

		if (checkThread!=null) {
			ThreadManager.doRemoveInfini(checkThread);
			return;
		}

		checkThread = new Thread(){
			public void run(){
				List<String> lst = new ArrayList<String>();
				long now = (new Date()).getTime();

				// the lock of reqPut and reqDel, so the keys do not change while they are read
				synchronized(CacheData.this){
					Set<String> keys = timestamps.keySet();

					for(String k:keys){
						long time = timestamps.get(k) + expireTime;
						if (now>time){
							lst.add(k);
						}
					}
					// remove the keys
					for(String k:lst){
						timestamps.remove(k);
						data.remove(k);
					}
				}
			}
		};

		ThreadManager.doExecuteInfini(checkThread,interval,interval);
	}


	public int reqSize() { return data.size(); }
}
