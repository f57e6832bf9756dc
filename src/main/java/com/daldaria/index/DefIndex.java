/*
 * Holds shared indexing constants: int codes for the index type, indexing option, save flag and
 * search combination mode, plus String field names. The field names are built once at class load
 * from private char arrays of DefChar constants, so their text comes from DefChar and is not
 * spelled out here. The arrays must stay declared above the strings that read them, because static
 * initializers run top to bottom and a field may not read an array declared after it.
 */
package com.daldaria.index;

import com.daldaria.api.def.DefChar;

public class DefIndex {
	/**
	 * The four type codes run from 1 to 4, so none of them is 0.
	 */
	public static final int INDEX_TYPE_DOC = 1;
	public static final int INDEX_TYPE_DB = 2;
	public static final int INDEX_TYPE_WEB = 3;
	public static final int INDEX_TYPE_ENTITY = 4;

	public static final int IND_OPT_SIMPLEST = 1;
	public static final int IND_OPT_STANDARD = 2;
	
	/**
	 * This is the only group that starts at 0: NO is 0 and YES is 1.
	 */
	public static final int IND_SAV_NO = 0;
	public static final int IND_SAV_YES = 1;

	/**
	 * The four search modes are the distinct codes 1 to 4.
	 */
	public static final int SEARCH_OPT_AND_ALL = 1;
	public static final int SEARCH_OPT_OR_ALL = 2;
	public static final int SEARCH_OPT_AND_OR = 3;
	public static final int SEARCH_OPT_OR_AND = 4;


	/**
	 * Each array lists, in order, the characters of one field name. The ID and version names have
	 * two characters and all the others have three.
	 */
	private static final char[] idChars = {DefChar.I, DefChar.D};
	private static final char[] versChars = {DefChar.V, DefChar.E};
	private static final char[] isbnChars = {DefChar.I, DefChar.S, DefChar.B};
	private static final char[] nameChars = {DefChar.N, DefChar.A, DefChar.M};

	private static final char[] titleChars = {DefChar.T, DefChar.I, DefChar.T};
	private static final char[] authorChars = {DefChar.A, DefChar.U, DefChar.T};

	
	private static final char[] dateCreaChars = {DefChar.T, DefChar.I, DefChar.C};
	private static final char[] datePubChars = {DefChar.T, DefChar.I, DefChar.P};

	private static final char[] catChars = {DefChar.C, DefChar.A, DefChar.N0};
	private static final char[] pathChars = {DefChar.P, DefChar.A, DefChar.T};
	private static final char[] urlChars = {DefChar.U, DefChar.R, DefChar.L};

	private static final char[] metaChars = {DefChar.M, DefChar.E, DefChar.T};
	private static final char[] dataChars = {DefChar.D, DefChar.A, DefChar.T};
	private static final char[] tagChars = {DefChar.T, DefChar.A, DefChar.G};

	
	/**
	 * new String copies the characters, so each name stays fixed independently of its array.
	 */
	public static final String FIELD_ID = new String(idChars);

	public static final String FIELD_VERS = new String(versChars);
	
	public static final String FIELD_ISBN = new String(isbnChars);
	public static final String FIELD_NAME = new String(nameChars);

	
	public static final String FIELD_TITLE = new String(titleChars);

	public static final String FIELD_AUTHOR = new String(authorChars);
	
	
	/**
	 * The title name and the two date names share their first two DefChar constants and differ
	 * only in the third, so that last element is what keeps them apart.
	 */
	public static final String FIELD_DATE_CREA = new String(dateCreaChars);
	public static final String FIELD_DATE_PUB = new String(datePubChars);
	public static final String FIELD_CAT = new String(catChars);
	public static final String FIELD_URL = new String(urlChars);
	public static final String FIELD_PATH = new String(pathChars);
	public static final String FIELD_META = new String(metaChars);
	public static final String FIELD_DATA = new String(dataChars);
	public static final String FIELD_TAG = new String(tagChars);
	
}
