/*
 * Declares an index service: search methods returning Long or Integer id lists, and add, delete,
 * modify, load, reset, close and save operations, each taking variable arguments.
 */
package com.daldaria.index;

import java.util.List;

public interface IIndex
{
	public void doSetIndexPath(String path);
	/**
	 * The Long and Integer search variants mirror EntityIndexer, which returns FIELD_ID and
	 * FIELD_PATH values respectively.
	 */
	public List<Long> reqSearchIndexByType(int optionSearch,Object... params);
	public List<Long> reqSearchIndex(Object... params);
	public List<Long> reqSearchIndexAny(Object... params);
	public List<Long> reqSearchIndexExact(Object... params);
	public List<Integer> reqSearchByType(int optionSearch,Object... params);
	public List<Integer> reqSearch(Object... params);
	public List<Integer> reqSearchAny(Object... params);
	public List<Integer> reqSearchExact(Object... params);
	public void doAddEntity(Object... params);
	public void doAddEntities(Object... params);
	public void doDelEntity(Object... params);
	public void doDelEntities(Object... params);
	public void doModEntity(Object... params);
	public void doModEntities(Object... params);
	public void doLoad(Object... params);
	public void doReset(Object... params); 
	public void doResetPartial(Object... params);
	public void doResetPartialByDAO(Object... params) throws Exception;
	public void doClose(Object... params);
	public void doSave(Object... params);
}
