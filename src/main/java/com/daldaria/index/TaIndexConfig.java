package com.daldaria.index;

import com.daldaria.db.EntityAbstract;

import java.util.ArrayList;
import java.util.List;

/**
 * This class define a index configuration
 * 
 */

public class TaIndexConfig {
	/**
	 * Add mode
	 */
	public static final int TYPE_ADD = 1;
	/**
	 * Update mode
	 */
	public static final int TYPE_MOD = 2;
	/**
	 * Delete mode
	 */
	public static final int TYPE_DEL = 3;
	/**
	 * Table name
	 */
	private String tableName;
	/*
	 * Column of ID
	 */
	private String colIdName;
	/*
	 * Column of other fields we want index
	 */
	private List<String> colOtherNames;
	/**
	 * Entity for index
	 */
	private EntityAbstract entity;
	/**
	 * Operation mode : TYPE_ADD,TYPE_MOD...
	 */
	private int mode;
	/**
	 * Index id
	 */
	private long indexId;

	/**
	 * Create new configuration
	 * 
	 * @param entity
	 *            Data for index
	 * @param mode
	 *            TaIndexConfig.TYPE_ADD, TaIndexConfig.TYPE_MOD,
	 *            TaIndexConfig.TYPE_DEL
	 * @param indID
	 *            Id in index
	 * @param taName
	 * @param colIDName
	 * @param colIndName
	 * @throws Exception
	 */
	public TaIndexConfig(EntityAbstract entity, int mode, long indID, String taName, String colIDName, String... colIndName) throws Exception {
		// Empty strings are rejected like null. Only the two names and the column list are
		// checked, so the entity may be null.
		if (taName == null || taName.equals("")) {
			throw new Exception("TaName can not be null");
		}
		if (colIDName == null || colIDName.equals("")) {
			throw new Exception("ColIDName can not be null");
		}
		// At least one column name is required. Null elements inside the array are not checked.
		if (colIndName == null || colIndName.length == 0) {
			throw new Exception("ColIndName can not be null");
		}
		this.entity = entity;
		this.tableName = taName;
		this.colIdName = colIDName;
		this.mode = mode;
		this.indexId = indID;
		// The varargs are copied into a new modifiable list because the content builder removes
		// names from it while reading.
		colOtherNames = new ArrayList<String>();
		for (String s : colIndName) {
			colOtherNames.add(s);
		}
	}

	/**
	 * Create new configuration
	 * 
	 * @param taName
	 * @param colIDName
	 * @param colIndName
	 * @throws Exception
	 */
	public TaIndexConfig(String taName, String colIDName, String... colIndName) throws Exception {
		if (taName == null || taName.equals("")) {
			throw new Exception("TaName can not be null");
		}
		if (colIDName == null || colIDName.equals("")) {
			throw new Exception("ColIDName can not be null");
		}
		if (colIndName == null || colIndName.length == 0) {
			throw new Exception("ColIndName can not be null");
		}
		// This form leaves entity null, mode 0 and indexId 0, and 0 matches none of the TYPE_
		// constants.
		this.tableName = taName;
		this.colIdName = colIDName;
		colOtherNames = new ArrayList<String>();
		for (String s : colIndName) {
			colOtherNames.add(s);
		}
	}

	public String reqNameTable() {
		return tableName;
	}

	public String reqNameColId() {
		return colIdName;
	}

	/**
	 * Returns the live list, not a copy. After index content has been built from it, the list is
	 * empty.
	 */
	public List<String> reqNameColOthers() {
		return colOtherNames;
	}

	public int reqMode() {
		return mode;
	}

	/**
	 * Index id
	 * 
	 * @return
	 */
	public long reqIndID() {
		return indexId;
	}

	public EntityAbstract reqEntity() {
		return entity;
	}
}
