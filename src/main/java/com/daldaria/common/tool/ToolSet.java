package com.daldaria.common.tool;

import com.daldaria.data.json.JSONObject;
import com.daldaria.db.EntityAbstract;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Class xử lý tập hợp
 */
public class ToolSet {
	/** Bộ delimeter số mặc định */
	public static final String DENIM_DEFAULT_NUM = " ,;:|_~&#()[]{}";
	/** Bộ delimeter chuỗi mặc định */
	public static final String DENIM_DEFAULT_STR = " ,;:|";

	/**
	 * đọc một tập từ chuỗi với bộ delimeter (dấu phân cách) mặc định
	 */
	public static Set<Integer> reqSetInt(String s) {
		// Unparseable tokens are dropped silently and duplicates collapse. A null s throws
		// NullPointerException. Example: "1,2;x (2)" gives {1, 2}; "-3" parses to -3 because '-'
		// is not a delimiter.
		StringTokenizer st = new StringTokenizer(s, DENIM_DEFAULT_NUM);
		Set<Integer> set = new HashSet<Integer>();
		while (st.hasMoreTokens()) {
			try {
				String tmp = st.nextToken();
				Integer val = null;
				try {
					val = Integer.parseInt(tmp);
				} catch (Exception e) {}
				if (val != null)
					set.add(val);
			} catch (Exception e) {
			}
		}
		return set;
	}
	
	/** đọc một tập số nguyên từ chuỗi với bộ delimeter chỉ định */
	public static Set<Integer> reqSetInt(String s, String delim) {
		// Same rules as the default-delimiter version, using the given delimiters.
		StringTokenizer st = new StringTokenizer(s, delim);
		Set<Integer> set = new HashSet<Integer>();
		while (st.hasMoreTokens()) {
			try {
				String tmp = st.nextToken();
				Integer val = null;
				try {
					val = Integer.parseInt(tmp);
				} catch (Exception e) {}
				if (val != null)
					set.add(val);
			} catch (Exception e) {
			}
		}
		return set;
	}
	/** đọc một tập số thực từ chuỗi với bộ delimeter chỉ định */
	public static Set<Double> reqSetDouble(String s, String delim) {
		// '.' must not be in delim, or "1.5" splits into 1 and 5.
		StringTokenizer st = new StringTokenizer(s, delim);
		Set<Double> set = new HashSet<Double>();
		while (st.hasMoreTokens()) {
			try {
				String tmp = st.nextToken();
				Double val = null;
				try {
					val = Double.parseDouble(tmp);
				} catch (Exception e) {}
				if (val != null)
					set.add(val);
			} catch (Exception e) {
			}
		}
		return set;
	}
	/** đọc một tập số thực từ chuỗi với bộ delimeter mặc định */
	public static Set<Double> reqSetDouble(String s) {
		StringTokenizer st = new StringTokenizer(s, DENIM_DEFAULT_NUM);
		Set<Double> set = new HashSet<Double>();
		while (st.hasMoreTokens()) {
			try {
				String tmp = st.nextToken();
				Double val = null;
				try {
					val = Double.parseDouble(tmp);
				} catch (Exception e) {}
				if (val != null)
					set.add(val);
			} catch (Exception e) {
			}
		}
		return set;
	}
	/** đọc một tập chuỗi từ chuỗi với bộ delimeter chỉ định */
	public static Set<String> reqSetStr(String s, String delim) {
		StringTokenizer st = new StringTokenizer(s, delim);
		Set<String> set = new HashSet<String>();
		while (st.hasMoreTokens()) {
			// Adjacent delimiters merge, so tokens are never empty.
			String val = st.nextToken();
			if (val != null)
				set.add(val);
		}
		return set;
	}
	/** đọc một tập chuỗi từ chuỗi với bộ delimeter mặc định */
	public static Set<String> reqSetStr(String s) {
		StringTokenizer st = new StringTokenizer(s, DENIM_DEFAULT_STR);
		Set<String> set = new HashSet<String>();
		while (st.hasMoreTokens()) {
			String val = st.nextToken();
			if (val != null)
				set.add(val);
		}
		return set;
	}
	/** gán nội dung của tập thành 1 chuỗi */
	public static String reqStr(Set set, String preStr, String delim, String postStr) {
		if (set == null || set.isEmpty())
			return preStr + postStr;
		String s = preStr;
		for (Object i : set) {
			s += i + delim;
		}
		// Cuts exactly one character, so delim is expected to be one character long. Example: {1,
		// 2}, "(", ",", ")" gives "(1,2)"; the order follows HashSet iteration.
		s = s.substring(0, s.length() - 1) + postStr;
		return s;
	}
	/** Tạo nên một tập từ danh sách của thực thể */
	public static Set<Integer> reqSetInt(Collection list, String attrColName) {
		Set<Integer> set = new HashSet<Integer>();
		if (list != null) {
			for (Object e : list) {
				Integer val = null;
				if (e == null) continue;
				try {
					// Each element is skipped on any failure. That covers an entity value that is
					// not an Integer, a missing JSON key, a Long outside int range, a non-numeric
					// String and other types.
					if (e instanceof EntityAbstract)
						val = ((Integer) ((EntityAbstract) e).req(attrColName));
					else if (e instanceof JSONObject)
						val = Integer.parseInt(((JSONObject) e).get(attrColName).toString());
					else if (e instanceof Long)
						val = Integer.parseInt(((Long) e).toString());
					else if (e instanceof Integer)
						val = ((Integer) e).intValue();
					else if (e instanceof String)
						val = Integer.parseInt(((String) e));
				} catch (Exception e1) {}
				if (val != null)
					set.add(val);
			}
		}
		return set;
	}
	/** Tạo nên một tập từ danh sách của thực thể */
	public static Set<Double> reqSetDouble(Collection list, String attrColName) {
		Set<Double> set = new HashSet<Double>();
		if (list != null) {
			for (Object e : list) {
				Double val = null;
				if (e == null) continue;
				try {
					// Elements other than entities and JSON objects are parsed from their
					// toString().
					if (e instanceof EntityAbstract)
						val = ((Double) ((EntityAbstract) e).req(attrColName));
					else if (e instanceof JSONObject)
						val = Double.parseDouble(((JSONObject) e).get(attrColName).toString());
					else
						val = Double.parseDouble(e.toString());
				} catch (Exception e1) {}
				if (val != null)
					set.add(val);
			}
		}
		return set;
	}
	/** Tạo nên một tập từ danh sách của thực thể */
	public static Set<String> reqSetStr(Collection list, String attrColName) {
		Set<String> set = new HashSet<String>();
		if (list != null) {
			for (Object e : list) {
				String val = null;
				if (e == null) continue;
				try {
					if (e instanceof EntityAbstract)
						val = ((String) ((EntityAbstract) e).req(attrColName));
					else if (e instanceof JSONObject)
						val = ((JSONObject) e).get(attrColName).toString();
					else
						val = e.toString();
				} catch (Exception e1) {}
				if (val != null)
					set.add(val);
			}
		}
		return set;
	}
	/** lấy chênh lệch giữa 2 tập thành 1 tập mới */
	public static Set<Integer> reqSetDifference(Set<Integer> listA, Set<Integer> listB) {
		Set<Integer> set = new HashSet<Integer>();
		for (Integer i : listA) {
			if (!listB.contains(i))
				set.add(i);
		}
		return set;
	}
	public static void main(String[] args) {
	}
}
