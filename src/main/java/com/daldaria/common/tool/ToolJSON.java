/*
 * Converts between JSON text and Java values. Parsing entry points hand a string or a file to
 * JSONParser and keep the result only when its top level is the expected kind, returning null on
 * any failure. Serialization entry points take either one value or alternating name/value
 * arguments. Each value goes through valueToJsonString, which dispatches on runtime type and walks
 * other objects by reflection through objectFieldMap and mapToJson, while nestedValueToJson
 * enforces the shared maxDeep limit. A separate basic-type path writes only number, string, date
 * and boolean fields. All state is static, so changing the depth limit or the module list affects
 * every later call.
 */
package com.daldaria.common.tool;

import com.daldaria.api.def.DefData;
import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.api.main.JSONNameMappingInterface;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.data.json.lib.parser.JSONParser;
import com.daldaria.db.EntityAbstract;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ToolJSON {

	/**
	 * Recursion limit read only by nestedValueToJson: a nested value reached at a depth above it
	 * comes back as null and its entry is left out. It starts at 20 and changes only through
	 * doSetDeepMax.
	 */
	private static int maxDeep = 20;
	/**
	 * Text written for null array elements, for null top-level pair values and, when nulls are
	 * kept, for null map entries.
	 */
	private static String nullLiteral = "null";
			
			
    /**
     * Defaults used by every serialization entry point except reqJSonStringGeneric. With these
     * three visibility flags, objectFieldMap keeps public, package-private and private fields and
     * drops protected ones (see the modifier check there).
     */
    private static boolean defaultWithPublic = true ;
    private static boolean defaultWithProtected = false;
    private static boolean defaultWithPrivate = true;
    /**
     * When true, string values go through ToolString.reqEncodeUTF8 instead of reqStringForJS, so
     * the default entry points write encoded strings rather than JS-escaped ones.
     */
    private static boolean defaultEncodeURL = true;    
    
    /**
     * Appended to by doAddJsonNameMappingModule with no duplicate check, so adding the same module
     * twice stores it twice.
     */
    private static List<JSONNameMappingInterface> nameMappingModules = new ArrayList<>();
    
    public static void doAddJsonNameMappingModule(JSONNameMappingInterface module) {
    	nameMappingModules.add(module);
    }

    /**
     * Returns the static list itself, so a caller that adds to it or clears it changes what every
     * other caller sees.
     */
    public static List<JSONNameMappingInterface> reqJsonNameMappingModules() {
    	return nameMappingModules;
    }
	
	/**
	 * Zero and negative depths are ignored, and the current limit stays.
	 */
	public static void doSetDeepMax(int deep) {
		if (deep > 0) {
			maxDeep = deep;
		}
	}

	/**
	 * Same result as reqJSonObjectFromString.
	 */
	public static JSONObject reqJSonFromString(String s) {
		return reqJSonObjectFromString(s);
	}

	/**
	 * Returns null when parsing throws or when the top-level value is not an object; for example
	 * "[1,2]" parses but gives null here. A StackOverflowError from deeply nested input is logged
	 * and also turns into null, so null is the only failure signal callers get.
	 */
	public static JSONObject reqJSonObjectFromString(String s) {
		JSONParser parser = new JSONParser();
		try {
			Object res = parser.parse(s);
			return asJSONObject(res);
		} catch (Exception e) {
			return null;
		} catch (StackOverflowError e) {
			ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
			return null;
		}
	}

	/**
	 * Mirror of reqJSonObjectFromString for a top-level array; an object such as "{}" yields null.
	 */
	public static JSONArray reqJSonArrayFromString(String s) {
		JSONParser parser = new JSONParser();
		try {
			Object res = parser.parse(s);
			return asJSONArray(res);
		} catch (Exception e) {
			return null;
		} catch (StackOverflowError e) {
			ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
			return null;
		}
	}

	/**
	 * Numbers and Booleans are added as they are. Strings are stored after passing through
	 * reqStringForJS, Dates as "yyyy-MM-dd HH:mm:ss" text, and any other element as its
	 * toString().
	 */
	public static JSONArray reqJSonArray(Collection lst) {
		JSONArray arr = new JSONArray();
		for (Object value : lst) {
			if (value instanceof Number) {
				arr.add((Number) value);
			} else if (value instanceof Boolean) {
				arr.add((Boolean) value);
			} else if (value instanceof String) {
				arr.add(reqStringForJS(value, true));
			} else if (value instanceof Date) {
				arr.add(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss"));
			} else {
				arr.add(value.toString());
			}
		}
		return arr;
	}

	/**
	 * Reads and parses a whole file. A missing or unreadable file throws inside the try and gives
	 * null, the same as malformed content or a non-object top level.
	 */
	public static JSONObject reqJSonFromFile(String path) {
		JSONParser parser = new JSONParser();
		try {
			Object res = parser.parse(new FileReader(path));
			return asJSONObject(res);
		} catch (Exception e) {
			return null;
		} catch (StackOverflowError e) {
			ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
			return null;
		}
	}

	/**
	 * Same steps and failure rules as reqJSonFromFile.
	 */
	public static JSONObject reqJSonObjectFromFile(String path) {
		JSONParser parser = new JSONParser();
		try {
			Object res = parser.parse(new FileReader(path));
			return asJSONObject(res);
		} catch (Exception e) {
			return null;
		} catch (StackOverflowError e) {
			ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
			return null;
		}
	}

	/**
	 * Array counterpart of reqJSonObjectFromFile; an object at the top level gives null.
	 */
	public static JSONArray reqJSonArrayFromFile(String path) {
		JSONParser parser = new JSONParser();
		try {
			Object res = parser.parse(new FileReader(path));
			return asJSONArray(res);
		} catch (Exception e) {
			return null;
		} catch (StackOverflowError e) {
			ToolLogServer.doLogErr("-- Cannot build json object : StackOverflowError --");
			return null;
		}
	}

	/**
	 * mappingCols is read as consecutive triples: a type code, the column name passed to ent.req,
	 * and the JSON key to write. For example (DefData.DATA_TYPE_INT, "id", "userId") puts
	 * ent.req("id") under "userId". Every list element must be an EntityAbstract. A mappingCols
	 * length not divisible by three throws ArrayIndexOutOfBoundsException on the last partial
	 * triple.
	 */
	public static JSONArray reqJsonArrayFromEntities(List listEnt, Object... mappingCols) {
		JSONArray aaData = new JSONArray();
		for (Object obj : listEnt) {
			EntityAbstract ent = (EntityAbstract) obj;
			JSONObject o = new JSONObject();
			for (int k = 0; k < mappingCols.length; k = k + 3) {
				Object val = ent.req((String) mappingCols[k + 1]);
				// A null column value is stored as JSON null under its key, whatever the type
				// code.
				if (val == null) {
					o.put((String) mappingCols[k + 2], null);
				} else {
					// type codes: 1 int, 2 long, 3 double, 4 string, 5 date
					int type = (Integer) mappingCols[k];
					// The casts require the column value's runtime type to match its code; for
					// example an Integer under DATA_TYPE_LONG throws ClassCastException. Codes
					// outside the five cases fall back to toString().
					switch (type) {
					case DefData.DATA_TYPE_INT:
						o.put((String) mappingCols[k + 2], (Integer) val);
						break;
					case DefData.DATA_TYPE_LONG:
						o.put((String) mappingCols[k + 2], (Long) val);
						break;
					case DefData.DATA_TYPE_DOUBLE:
						o.put((String) mappingCols[k + 2], (Double) val);
						break;
					case DefData.DATA_TYPE_STR:
						o.put((String) mappingCols[k + 2], reqStringForJS(val, true));
						break;
					case DefData.DATA_TYPE_DATE:
						o.put((String) mappingCols[k + 2], ToolDate.reqString((Date) val, "yyyy-MM-dd HH:mm:ss"));
						break;
					default:
						o.put((String) mappingCols[k + 2], val.toString());
						break;
					}
				}
			}
			aaData.add(o);
		}
		return aaData;
	}

	/**
	 * Used by the parse methods to reject a top-level value of the wrong kind by returning null
	 * rather than throwing.
	 */
	private static JSONArray asJSONArray(Object res) {
		if (res instanceof JSONArray) {
			return (JSONArray) res;
		} else {
			return null;
		}
	}

	private static JSONObject asJSONObject(Object res) {
		if (res instanceof JSONObject) {
			return (JSONObject) res;
		} else {
			return null;
		}
	}

	/**
	 * Accepts three shapes of arguments. None gives "{}". One gives that value serialized on its
	 * own, which may be an array or a number rather than an object. An even count is read as
	 * name/value pairs, so ("a", 1, "b", true) becomes {"a":1,"b":true}. An odd count above one
	 * gives "{}".
	 */
	public static String reqJSonString(Object... pairNameValues) {
		if (pairNameValues == null || pairNameValues.length == 0) {
			return "{}";
		}
		if (pairNameValues.length == 1) {
			return toJsonValue(null, pairNameValues[0], false, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL);
		}
		if (pairNameValues.length % 2 != 0 || pairNameValues.length == 0) {
			return "{}";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairs(null, false, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Like reqJSonString, but attrFilterName lists fields to skip, written as "SimpleName.field"
	 * or "fully.qualified.Name.field". An odd count of three or more returns null instead of "{}".
	 */
	public static String reqJSonString(Set<String> attrFilterName, Object... pairNameValues) {
		if (pairNameValues == null || pairNameValues.length == 0) {
			return "{}";
		}
		if (pairNameValues.length == 1) {
			return toJsonValue(attrFilterName, pairNameValues[0], false, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL);
		}
		if (pairNameValues.length % 2 != 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairs(attrFilterName, false, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Same argument rules as reqJSonString with withNull set, so null entries of Dictionary and
	 * AbstractMap values are written as null instead of dropped. Null fields of reflected objects
	 * are still left out by objectFieldMap.
	 */
	public static String reqJSonStringWithNull(Object... pairNameValues) {
		if (pairNameValues == null || pairNameValues.length == 0) {
			return "{}";
		}
		if (pairNameValues.length == 1) {
			return toJsonValue(null, pairNameValues[0], true, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL);
		}
		if (pairNameValues.length % 2 != 0 || pairNameValues.length == 0) {
			return "{}";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairs(null, true, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Combines the attribute filter of the second reqJSonString with null retention; an odd count
	 * of three or more returns null.
	 */
	public static String reqJSonStringWithNull(Set<String> attrFilterName, Object... pairNameValues) {
		if (pairNameValues == null || pairNameValues.length == 0) {
			return "{}";
		}
		if (pairNameValues.length == 1) {
			return toJsonValue(attrFilterName, pairNameValues[0], true, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL);
		}
		if (pairNameValues.length % 2 != 0) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairs(attrFilterName, true, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Exposes every flag. With all three visibility flags true, the modifier check in
	 * objectFieldMap keeps public, protected and private fields and skips package-private ones.
	 */
	public static String reqJSonStringGeneric(Set<String> attrFilterName, boolean withNullVal, boolean withPublicAttr,
			boolean withProtectedAttr, boolean withPrivateAttr, boolean encodeURL, Object... pairNameValues) {
		if (pairNameValues == null || pairNameValues.length == 0) {
			return "{}";
		}
		if (pairNameValues.length == 1) {
			return toJsonValue(attrFilterName, pairNameValues[0], withNullVal, withPublicAttr, withProtectedAttr,
					withPrivateAttr, encodeURL);
		}
		if (pairNameValues.length % 2 != 0 || pairNameValues.length == 0) {
			return "{}";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairs(attrFilterName, withNullVal, withPublicAttr, withProtectedAttr, withPrivateAttr, encodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Callers guarantee at least one pair, so the final setLength always removes a trailing comma.
	 * A name that is not a String throws ClassCastException here, outside the try in toJsonPair.
	 */
	private static String toJsonPairs(Set<String> attrFilterName, boolean withNull, boolean getPublicVar,
			boolean getProtectedVar, boolean getPrivateVar, boolean encodeURL, Object... pairNameValues) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pairNameValues.length; i = i + 2) {
			String name = (String) pairNameValues[i];
			Object val = pairNameValues[i + 1];
			sb.append(toJsonPair(attrFilterName, name, val, withNull, getPublicVar, getProtectedVar, getPrivateVar,
					encodeURL)).append(",");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * A null value is written as the null literal regardless of withNull. If serializing a
	 * non-null value throws, the stack trace is printed and "{}" is written as the value, so the
	 * pair is still emitted.
	 */
	private static String toJsonPair(Set<String> attrFilterName, String name, Object data, boolean withNull,
			boolean getPublicVar, boolean getProtectedVar, boolean getPrivateVar, boolean encodeURL) {
		StringBuffer sb = new StringBuffer();
		sb.append("\"" + name + "\":");
		String json = "{}";
		if (data != null) {
			try {
				json = valueToJsonString(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar,
						encodeURL, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			json = nullLiteral;
		}
		sb.append(json);
		return sb.toString();
	}

	/**
	 * Same handling as toJsonPair without the name prefix; used for the single-argument form of
	 * the entry points.
	 */
	private static String toJsonValue(Set<String> attrFilterName, Object data, boolean withNull,
			boolean getPublicVar, boolean getProtectedVar, boolean getPrivateVar, boolean encodeURL) {
		StringBuffer sb = new StringBuffer();
		String json = "{}";
		if (data != null) {
			try {
				json = valueToJsonString(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar,
						encodeURL, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			json = nullLiteral;
		}
		sb.append(json);
		return sb.toString();
	}

	/**
	 * Dispatches on runtime type in a fixed order: primitive arrays, Collection, Object[],
	 * Dictionary, AbstractMap, Number, Boolean, String, Date, and finally reflection over declared
	 * fields. The order matters: a Hashtable is handled by the Dictionary branch, and a Map that
	 * does not extend AbstractMap falls through to reflection. deep is only carried here; the
	 * maxDeep check happens in nestedValueToJson.
	 */
	private static String valueToJsonString(Set<String> attrFilterName, Object value, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate, boolean encodeURL, int deep)
			throws IllegalArgumentException, IllegalAccessException {
		// For example new int[]{1,2} returns "[1, 2]" directly, with no further escaping.
		String sA = primitiveArrayToString(value);
		if (sA != null) {
			return sA;
		}
		if (value instanceof Collection) {
			StringBuffer st = new StringBuffer();
			st.append("[");
			for (Object el : (Collection) value) {
				// Elements recurse one level deeper. An element whose text comes back empty is
				// left out, while a null element is kept as the null literal.
				if (el != null) {
					String s = valueToJsonString(attrFilterName, el, withNull, isPublic, isProtected, isPrivate,
							encodeURL, deep + 1);
					if (s != null && s.length() > 0) {
						st.append(s);
						st.append(",");
					}
				} else {
					st.append(nullLiteral);
					st.append(",");
				}
			}
			// A trailing comma is stripped only when something was appended; for an empty
			// collection the buffer holds just "[", so the result is "[]".
			if (st.length() > 1) {
				st.setLength(st.length() - 1);
			}
			st.append("]");
			return st.toString();
		} else if (value instanceof Object[]) {
			StringBuffer st = new StringBuffer();
			st.append("[");
			for (Object el : (Object[]) value) {
				if (el != null) {
					String s = valueToJsonString(attrFilterName, el, withNull, isPublic, isProtected, isPrivate,
							encodeURL, deep + 1);
					if (s != null && s.length() > 0) {
						st.append(s);
						st.append(",");
					}
				} else {
					st.append(nullLiteral);
					st.append(",");
				}
			}
			if (st.length() > 1) {
				st.setLength(st.length() - 1);
			}
			st.append("]");
			return st.toString();
		} else if (value instanceof Dictionary) {
			StringBuffer st = new StringBuffer();
			st.append("{");
			Dictionary dict = (Dictionary) value;
			Enumeration key = dict.keys();
			while (key.hasMoreElements()) {
				Object keyS = key.nextElement();
				Object val = dict.get(keyS);
				String sJ = namedValueToJson(attrFilterName, keyS.toString(), val, withNull, isPublic, isProtected,
						isPrivate, encodeURL, deep);
				if (sJ.length() > 0) {
					st.append(sJ).append(",");
				}
			}
			if (st.length() > 1) {
				st.setLength(st.length() - 1);
			}
			st.append("}");
			return st.toString();
		} else if (value instanceof AbstractMap) {
			StringBuffer st = new StringBuffer();
			st.append("{");
			AbstractMap dict = (AbstractMap) value;
			Set key = dict.keySet();
			for (Object keyS : key) {
				Object val = dict.get(keyS);
				String sJ = namedValueToJson(attrFilterName, keyS.toString(), val, withNull, isPublic, isProtected,
						isPrivate, encodeURL, deep);
				if (sJ.length() > 0) {
					st.append(sJ).append(",");
				}
			}
			if (st.length() > 1) {
				st.setLength(st.length() - 1);
			}
			st.append("}");
			return st.toString();
		} else if (value instanceof Number) {
			return ((Number) value).toString();
		} else if (value instanceof Boolean) {
			return ((Boolean) value).toString();
		} else if (value instanceof String) {
			// encodeURL chooses between ToolString.reqEncodeUTF8 and reqStringForJS; either result
			// is wrapped in double quotes here.
			if (encodeURL) {
				return "\"" + ToolString.reqEncodeUTF8((String) value) + "\"";
			} else {
				return "\"" + reqStringForJS(value,true) + "\"";
			}
		} else if (value instanceof Date) {
			return "\"" + ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss") + "\"";
		} else {
			// Any other object is reduced to a map from names to its non-null own fields and
			// written as a JSON object.
			Map<String, Object> map = objectFieldMap(attrFilterName, value, withNull, isPublic, isProtected, isPrivate);
			return mapToJson(attrFilterName, map, withNull, isPublic, isProtected, isPrivate,
					encodeURL, deep);
		}

	}

	/**
	 * Returns null for anything that is not a primitive array, which tells valueToJsonString and
	 * basicValueToJson to keep dispatching. Arrays.toString separates elements with ", ".
	 */
	private static String primitiveArrayToString(Object o) {
		if (o instanceof boolean[])
			return Arrays.toString((boolean[]) o);
		else if (o instanceof byte[])
			return Arrays.toString((byte[]) o);
		else if (o instanceof short[])
			return Arrays.toString((short[]) o);
		else if (o instanceof char[])
			return Arrays.toString((char[]) o);
		else if (o instanceof int[])
			return Arrays.toString((int[]) o);
		else if (o instanceof long[])
			return Arrays.toString((long[]) o);
		else if (o instanceof float[])
			return Arrays.toString((float[]) o);
		else if (o instanceof double[])
			return Arrays.toString((double[]) o);
		else
			return null;
	}

	/**
	 * Writes entries in the map's iteration order, which for the HashMap built by objectFieldMap
	 * is unspecified. Scalars are written inline. Any other value goes through nestedValueToJson
	 * one level deeper, and an entry whose result is null or empty is skipped entirely, name
	 * included; this happens for an empty collection or a value past maxDeep.
	 */
	private static String mapToJson(Set<String> attrFilterName, Map<String, Object> map, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate, boolean encodeURL, int deep)
			throws IllegalArgumentException, IllegalAccessException {
		StringBuffer st = new StringBuffer();
		st.append("{");
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Number) {
				st.append("\"").append(name).append("\":").append((Number) value);
			} else if (value instanceof Boolean) {
				st.append("\"").append(name).append("\":").append((Boolean) value);
			} else if (value instanceof String) {
				if (encodeURL) {
					st.append("\"").append(name).append("\":\"").append(ToolString.reqEncodeUTF8((String) value))
							.append("\""); 
				} else {
					st.append("\"").append(name).append("\":\"").append(reqStringForJS(value, true))
					.append("\""); 
				}

			} else if (value instanceof Date) {
				st.append("\"").append(name).append("\":\"")
						.append(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss")).append("\"");
			} else {
				String valSt = nestedValueToJson(attrFilterName, value, withNull, isPublic, isProtected, isPrivate,
						encodeURL, deep + 1);
				// continue also skips the comma append below, so no empty slot appears.
				if (valSt == null || valSt.equals("")) {
					continue;
				} else {
					st.append("\"").append(name).append("\":").append(valSt);
				}
			}
			st.append(",");
		}
		if (st.length() > 1) {
			st.setLength(st.length() - 1);
		}
		st.append("}");
		return st.toString();
	}

	/**
	 * Returns "" to mean "omit this entry". That happens for a null value when withNull is false,
	 * or when the nested value yields nothing.
	 */
	private static String namedValueToJson(Set<String> attrFilterName, String name, Object value, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate, boolean encodeURL, int deep)
			throws IllegalArgumentException, IllegalAccessException {
		if (value == null && !withNull) {
			return "";
		}
		StringBuffer st = new StringBuffer();
		if (value == null) {
			st.append("\"").append(name).append("\":").append(nullLiteral);
		} else if (value instanceof Number) {
			st.append("\"").append(name).append("\":").append((Number) value);
		} else if (value instanceof Boolean) {
			st.append("\"").append(name).append("\":").append((Boolean) value);
		} else if (value instanceof String) {
			if (encodeURL) {
				st.append("\"").append(name).append("\":\"").append(ToolString.reqEncodeUTF8((String) value)).append("\""); 
			} else {
				st.append("\"").append(name).append("\":\"").append(reqStringForJS(value, true)).append("\"");
			}
		} else if (value instanceof Date) {
			st.append("\"").append(name).append("\":\"")
					.append(ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss")).append("\"");
		} else {
			String valSt = nestedValueToJson(attrFilterName, value, withNull, isPublic, isProtected, isPrivate,
					encodeURL, deep + 1);
			if (valSt == null || valSt.equals("")) {
				;
			} else {
				st.append("\"").append(name).append("\":").append(valSt);
			}
		}
		// The buffer is empty only when the nested branch wrote nothing, and any written pair is
		// longer than two characters, so this returns "" exactly in that case.
		return st.length() > 2 ? st.toString() : "";
	}

	/**
	 * Depth guard for reflected field values and map entries. It returns null past maxDeep, for
	 * null, and for an empty collection, and callers drop the entry on null. With the default
	 * limit of 20, an object whose field refers to itself is expanded until deep reaches 21; there
	 * the innermost field is left out and the recursion ends.
	 */
	private static String nestedValueToJson(Set<String> attrFilterName, Object val, boolean withNull, boolean isPublic,
			boolean isProtected, boolean isPrivate, boolean encodeURL, int deep)
			throws IllegalArgumentException, IllegalAccessException {
		if (deep > maxDeep) {
			return null;
		}
		if (val == null) {
			return null;
		}
		if (val instanceof Collection) {
			Collection collec = (Collection) val;
			if (collec.size() == 0) {
				return null;
			}
			StringBuffer buf = new StringBuffer();
			buf.append("[");
			// Collection elements recurse through this method, not valueToJsonString, so empty
			// inner collections are dropped rather than written as [].
			for (Object ele : collec) {
				if (ele != null) {
					String s = nestedValueToJson(attrFilterName, ele, withNull, isPublic, isProtected, isPrivate,
							encodeURL, deep + 1);
					if (s != null && s.length() > 0) {
						buf.append(s);
						buf.append(",");
					}
				} else {
					buf.append(nullLiteral);
					buf.append(",");
				}
			}
			if (buf.length() > 1) {
				buf.setLength(buf.length() - 1);
			}
			buf.append("]");
			return buf.toString();
		} else {
			// Non-collection values keep the same depth here; the next increment happens when
			// mapToJson or a map entry recurses.
			return valueToJsonString(attrFilterName, val, withNull, isPublic, isProtected, isPrivate, encodeURL, deep);
		}
	}

	/**
	 * Only fields declared by the runtime class itself are read, because getDeclaredFields
	 * excludes inherited ones. Static fields are skipped, and null values never enter the map,
	 * whatever withNull says. Keys come from JSONNameMappingDefault.reqJsonName; if two fields map
	 * to the same key, the one read later overwrites the earlier one.
	 */
	private static Map<String, Object> objectFieldMap(Set<String> attrFilterName, Object val, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate)
			throws IllegalArgumentException, IllegalAccessException {
		if (val == null) {
			return null;
		}
		Class<? extends Object> clazz = val.getClass();
		Map<String, Object> map = new HashMap<>();
		Field f[] = clazz.getDeclaredFields();
		String classNameFull = val.getClass().getName();
		String className = val.getClass().getSimpleName();
		for (int i = 0; i < f.length; i++) {
			int typeVar = f[i].getModifiers();
			if (Modifier.isStatic(typeVar)) {
				continue;
			}
			// setAccessible lets private and protected fields be read by f[i].get below; without
			// it those reads throw IllegalAccessException.
			f[i].setAccessible(true);
			String name = f[i].getName();
			// The filter is checked against both the fully qualified and the simple class name, so
			// either form excludes the field.
			if (attrFilterName != null && attrFilterName.contains(classNameFull + "." + name)) {
				continue;
			}
			if (attrFilterName != null && attrFilterName.contains(className + "." + name)) {
				continue;
			}
			// A field is skipped only when all three tests differ from their flags. With the
			// defaults (public true, protected false, private true), a protected field differs on
			// all three and is skipped, while public, private and package-private fields are kept.
			if (Modifier.isPublic(typeVar) != isPublic && Modifier.isProtected(typeVar) != isProtected
					&& Modifier.isPrivate(typeVar) != isPrivate) {
				continue;
			}
			Object value = f[i].get(val);
			if (value != null) {
				String jsonName = JSONNameMappingDefault.reqJsonName( className, name);
				map.put(jsonName, value);
			}
		}
		return map;
	}

	/**
	 * Writes each pair with basicValueToJson, which for non-scalar values keeps only their number,
	 * string, date and boolean fields. Odd or empty argument counts give "{}". Unlike
	 * reqJSonString there is no single-value form, and a null value becomes {} rather than null.
	 */
	public static String reqJSonStringWithOnlyBasicType(Object... pairNameValues) {
		if (pairNameValues.length % 2 != 0 || pairNameValues.length == 0) {
			return "{}";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append(toJsonPairList(null, false, defaultWithPublic, defaultWithProtected, defaultWithPrivate, defaultEncodeURL,
				pairNameValues));
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Same trailing-comma handling as toJsonPairs; callers guarantee at least one pair.
	 */
	private static String toJsonPairList(Set<String> attrFilterName, boolean withNull, boolean getPublicVar,
			boolean getProtectedVar, boolean getPrivateVar, boolean encodeURL, Object... others) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < others.length; i = i + 2) {
			String name = (String) others[i];
			Object val = others[i + 1];
			sb.append(toJsonNamedPair(attrFilterName, withNull, getPublicVar, getProtectedVar, getPrivateVar, encodeURL,
					name, val)).append(",");
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * There is no null branch, so a null value keeps the initial "{}". An exception during
	 * serialization also leaves "{}".
	 */
	private static String toJsonNamedPair(Set<String> attrFilterName, boolean withNull, boolean getPublicVar,
			boolean getProtectedVar, boolean getPrivateVar, boolean encodeURL, String name, Object data) {
		StringBuffer sb = new StringBuffer();
		sb.append("\"" + name + "\":");
		String json = "{}";
		if (data != null) {
			try {
				json = basicValueToJson(attrFilterName, data, withNull, getPublicVar, getProtectedVar, getPrivateVar,
						encodeURL);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		sb.append(json);
		return sb.toString();
	}

	/**
	 * Scalars and primitive arrays are written as in valueToJsonString. Collections, maps and
	 * object arrays get no special handling; they are treated as plain objects, and only their
	 * scalar fields are written. mapToJson gets depth 0, but with only scalar values in the map it
	 * never recurses.
	 */
	private static String basicValueToJson(Set<String> attrFilterName, Object value, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate, boolean encodeURL)
			throws IllegalArgumentException, IllegalAccessException {
		String sA = primitiveArrayToString(value);
		if (sA != null) {
			return sA;
		}
		if (value instanceof Number) {
			return ((Number) value).toString();
		} else if (value instanceof Boolean) {
			return ((Boolean) value).toString();
		} else if (value instanceof String) {
			if (encodeURL) {
				return "\"" + ToolString.reqEncodeUTF8((String) value) + "\"";
			} else {
				return "\"" + reqStringForJS(value,true) + "\"";
			}
		} else if (value instanceof Date) {
			return "\"" + ToolDate.reqString((Date) value, "yyyy-MM-dd HH:mm:ss") + "\"";
		} else {
			Map<String, Object> map = basicFieldMap(attrFilterName, value, withNull, isPublic, isProtected, isPrivate,
					encodeURL);
			return mapToJson(attrFilterName, map, withNull, isPublic, isProtected, isPrivate,
					encodeURL, 0);
		}

	}

	/**
	 * Uses the same field selection as objectFieldMap, then keeps a value only if it is a Number,
	 * String, Date or Boolean. Nested objects, collections and arrays are left out without notice.
	 */
	private static Map<String, Object> basicFieldMap(Set<String> attrFilterName, Object val, boolean withNull,
			boolean isPublic, boolean isProtected, boolean isPrivate, boolean encodeURL)
			throws IllegalArgumentException, IllegalAccessException {
		Class<? extends Object> clazz = val.getClass();
		Map<String, Object> map = new HashMap<>();
		Field f[] = clazz.getDeclaredFields();
		String classNameFull = val.getClass().getName();
		String className = val.getClass().getSimpleName();
		for (int i = 0; i < f.length; i++) {
			int typeVar = f[i].getModifiers();
			if (Modifier.isStatic(typeVar)) {
				continue;
			}
			f[i].setAccessible(true);
			String name = f[i].getName();
			if (attrFilterName != null && attrFilterName.contains(classNameFull + "." + name)) {
				continue;
			}
			if (attrFilterName != null && attrFilterName.contains(className + "." + name)) {
				continue;
			}
			if (Modifier.isPublic(typeVar) != isPublic && Modifier.isProtected(typeVar) != isProtected
					&& Modifier.isPrivate(typeVar) != isPrivate) {
				continue;
			}
			Object value = f[i].get(val);
			if (value != null
					&& (value instanceof Number || value instanceof String || value instanceof Date || value instanceof Boolean)) {
				String jsonName = JSONNameMappingDefault.reqJsonName( className, name);
				map.put(jsonName, value);
			}
		}
		return map;
	}

	/**
	 * reqStringForJS applies each row as replace(row[0], row[1]) before it doubles backslashes.
	 */
	private static char[][] jsEscapePairs = { new char[2] , { '\b', '\b' }, { '\t', '\t' },
			{ '\n', '\n' }, { '\f', '\f' }, { '\r', '\r' } };

	/**
	 * Escapes a value's toString() for use inside a JSON or JS string literal. Backslashes are
	 * doubled first, then, if changeDoubleQuote is set, each double quote gets a backslash in
	 * front, so a"b becomes a\"b. The later replacements rewrite some runs of backslashes before
	 * quotes and commas, so input that already holds escapes is not simply escaped a second time.
	 * A null value throws NullPointerException.
	 */
	public static String reqStringForJS(Object value, boolean changeDoubleQuote) {
		String s = value.toString();
		for (char[] ctr : jsEscapePairs) {
			s = s.replace(ctr[0], ctr[1]);
		}
		// This must run before the quote replacement; in the other order, the backslash just added
		// in front of each quote would be doubled too.
		s = s.replace("\\", "\\\\");
		if (changeDoubleQuote) {
			s = s.replace("\"", "\\\"");
		}
		s = s.replace("\\\\\"", "\\\"");
		s = s.replace("\\\\\\\"", "\\\"");
		s = s.replace("\\\\\\", "\\\\");
		s = s.replace("\\\\\\\\", "\\\\");
		s = s.replace("\\\",\"", "\",\"");
		return s;
	}

	/**
	 * Sample driver that prints the basic-type serialization of a Hashtable of Object arrays; main
	 * does not call it.
	 */
	private static void printSampleBasicTypes() {
		Object o = new Object[] { "", null, "String", 4, null, new Date(), 4.5 };
		Object o1[] = new Object[] { "old", "String" };
		Object o2[] = new Object[] { 3, 4 };
		Hashtable<String, Object[]> tab = new Hashtable<>();
		tab.put("", o1);
		tab.put("", o2);
		System.out.println(reqJSonStringWithOnlyBasicType("val", tab));
	}

	/**
	 * Sample driver that prints the same JSONArray with and without null retention, so the two
	 * outputs can be compared.
	 */
	private static void printSampleArray() {
		JSONArray arr = new JSONArray();
		JSONObject o1 = new JSONObject();
		o1.put("", 1);
		o1.put("", null);
		JSONObject o2 = new JSONObject();
		o2.put("", 2);
		arr.add(o1);
		arr.add(o2);

		System.out.println(reqJSonString("test", arr));
		System.out.println(reqJSonStringWithNull("test", arr));
	}

	/**
	 * Runs only runSampleParse; the other sample methods are reached only by changing this call.
	 */
	public static void main(String[] args) {
		runSampleParse();

	}

	/**
	 * Round-trip sample. It serializes a markup string with all visibility flags on and encodeURL
	 * off, prints the result, and parses it back, then parses a second literal. The parse results
	 * are stored in msg but never printed, so a null from a failed parse does not show.
	 */
	private static void runSampleParse() {

		String s = "<div>//<span style=\\\"white-space:pre\\\">\t\t</span>if (!localStorage.language)&nbsp; do_gl_Set_Lang_Build_UI_URL_PATH();</div><div><span style=\\\"white-space:pre\\\">\t\t</span>do_gl_Set_Lang_Build_UI_URL_PATH();</div>\"";
		s = reqJSonStringGeneric(null, false, true, true, true, false, "val", s);

		System.out.println(s);
		JSONObject msg = reqJSonObjectFromString(s);

		s = "{\"val\":[{\"dt\":\"2021-01-22 09:44:27\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2131,\"body\":\"cokc sdci\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:44:45\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2132,\"body\":\"\"khjil\" lksdjcl\" \" oj\"po\"&nbsp;<img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -525px 0px no-repeat;background-size:675px 175px;\" alt=\":cry:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -275px 0px no-repeat;background-size:675px 175px;\" alt=\":stuck_out_tongue_winking_eye:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_0.png') -425px 0px no-repeat;background-size:675px 175px;\" alt=\":relieved:\"><img src=\"www/js/lib/prj/hnv-emoji/img/blank.gif\" class=\"img\" style=\"display:inline-block;width:25px;height:25px;background:url('www/js/lib/prj/hnv-emoji/img/emoji_spritesheet_3.png') -575px 0px no-repeat;background-size:850px 75px;\" alt=\":sunrise_over_mountains:\">\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:45:46\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2133,\"body\":\"<div class=\"div-chat-img-parent\"><img src=\"/files/_unkown/1/-1/20210122/1611305141399_image.png\" id=\"remove\" class=\"chat-display-img\"></div>\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:25\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2134,\"body\":\"thowif g th\u1eddi gian \"\"((-\u00e0o\u00e9)\u00e7\"_'()'(\u00e7-)=*$$\u00b2\u00b2 \u00e7\u00e7\u00e7\u00f9\u00f9%%%/./\u00a7/---\\\\^^^^\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:28\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2135,\"body\":\"ihjsdoicsiodjhviojso\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"},{\"dt\":\"2021-01-22 09:46:32\",\"uId\":289,\"stat\":12,\"entId\":107,\"typMsg\":201,\"id\":2136,\"body\":\"ukjhkjhkjhkjhkxwc th\u00eclsdjl\",\"entTyp\":40000,\"info\":\"{\"files\": []}\"}]}\r\n";
		msg = reqJSonObjectFromString(s);
		System.out.println(s);
	}

	/**
	 * Parsing sample: parses an object, then a two-element array made of two copies of it, then a
	 * nested object, and prints parts with toJSONString. A failed parse returns null, and the
	 * method call that follows it then throws NullPointerException.
	 */
	private static void printSampleGlossary() {
		String s = "{\"glossary\": { \"title\": \"example glossary\",\"GlossDiv\": {\"title\": \"S\",\"GlossList\": {\"GlossEntry\": {   \"ID\": \"SGML\",\"SortAs\": \"SGML\",\"GlossTerm\": \"Standard Generalized Markup Language\",\"Acronym\": \"SGML\",\"Abbrev\": \"ISO 8879:1986\",\"GlossDef\": {\"para\": \"A meta-markup language, used to create markup languages such as DocBook.\",\"GlossSeeAlso\": [\"GML\", \"XML\"]},\"GlossSee\": \"markup\"}}}}}";
		String array = "[" + s + "," + s + "]";
		JSONObject o = reqJSonObjectFromString(s);
		JSONArray arr = reqJSonArrayFromString(array);

		System.out.println(o.toJSONString());
		System.out.println(((JSONObject) arr.get(1)).toJSONString());

		String sTest = "{\"descr\":\"SuperADM\",\"code\":\"00001\",\"name\":\"SuperADM\",\"domain\":{\"code\":\"D0001\",\"name\":\"Utilisateur\",\"id\":1},\"habs\":[{\"descr\":\"Test Description\",\t\"code\":\"H0001\",\t\"domain\":{\"code\":\"D0001\",\"name\":\"Utilisateur\",\"id\":1},\t\"rights\":[{\"code\":\"R\",\"name\":\"afficher\",\"id\":1},{\"code\":\"I\",\"name\":\"imprimer\",\"id\":2},{\"code\":\"C\",\"name\":\"cr\u00e9er\",\"id\":6},{\"code\":\"U\",\"name\":\"modifier\",\"id\":7},{\"code\":\"D\",\"name\":\"supprimer\",\"id\":8}],\"name\":\"Consulter un utilisateur\",\"id\":1,\"domainId\":1}],\"id\":1,\"domainId\":1,\"rights\":[{\"code\":\"R\",\"name\":\"afficher\",\"id\":1},{\"code\":\"D\",\"name\":\"supprimer\",\"id\":8}]}";
		o = reqJSonObjectFromString(sTest);
		System.out.println(((JSONArray) o.get("habs")).toJSONString());
	}

}
