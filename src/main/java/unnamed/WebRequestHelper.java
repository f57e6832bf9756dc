/*
 * Static helpers that connect servlet requests to the application's session store and to typed
 * attribute maps. Session ids are generated or parsed, then used to look up, store or remove
 * UserAccessInfo records in UserAccessMemory, and a found or saved record is bound to the HTTP
 * session under the "user" attribute. The extract methods turn request parameters, a JSON body, a
 * JSONObject or a plain Map into a map keyed by attribute name; the attribute's prefix picks a
 * type through getDataTypeCode, and convertAttrValue converts the value and screens strings. The
 * get*Param methods read one parameter each and return null, false or a supplied default when it
 * is missing, unparsable or rejected. Context init parameters are cached in static fields shared
 * by every request.
 */
package unnamed;

import com.daldaria.api.def.DefData;
import com.daldaria.api.interf.IService;
import com.daldaria.api.interf.IServiceClass;
import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.api.main.JSONNameMappingInterface;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.common.tool.ToolSecurity;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.loader.ClassServiceLoader;
import com.daldaria.web.service.loader.ServiceLoader;
import com.daldaria.web.service.main.UserAccessInfo;
import com.daldaria.web.service.main.UserAccessMemory;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings({ "rawtypes", "deprecation" })
public class WebRequestHelper {
	private static final long VERSION = 1L;

	// Package-private, so code outside this package uses the helpers only through the static
	// methods.
	WebRequestHelper() {

	}

	public static void setMaxTimeOut(long timeOut) {
		UserAccessMemory.doSetUserAccessMaxTimeOut(timeOut);
	}

	// Returns 0 when sessions are off, the same value parseSessionId gives for unreadable input
	// and that removeUserSession treats as no session.
	public static long generateSessionId(boolean sessionActiv) {
		if (!sessionActiv) {
			return 0;
		}

		SecureRandom random = new SecureRandom();
		// 53 random bits, as APIUtilities.genSessionId: never negative and below 2^53
		long sessionid = random.nextLong() >>> 11;

		// The id returned is whatever reqFreeSessionId hands back, not necessarily the raw random
		// candidate.
		sessionid = UserAccessMemory.reqFreeSessionId(sessionid);

		return sessionid;
	}

	// Long.parseLong throws NumberFormatException for null, empty or non-numeric text, which is
	// swallowed, so "12345" gives 12345 while "abc", "" and null all give 0.
	public static long parseSessionId(String sessionid) {
		long id = 0;
		try {
			id = Long.parseLong(sessionid);
		} catch (Exception ex) {
		}

		return id;
	}

	// Returns false without touching the HTTP session when no record exists for the id;
	// getSession(true) creates an HTTP session if the request has none.
	public static boolean bindUserSession(HttpServletRequest request, long sessionId) throws Exception {
		UserAccessInfo uInf = UserAccessMemory.reqUserAccessInfo(sessionId);

		if (uInf == null) {
			return false;
		}

		request.getSession(true).setAttribute("user", uInf);

		return true;
	}

	// Bad text parses to 0, so a lookup of id 0 decides the outcome; any exception from the lookup
	// or session access also becomes false.
	public static boolean bindUserSessionByString(HttpServletRequest request, String sessionId) throws Exception {
		try {
			long id = parseSessionId(sessionId);
			UserAccessInfo uInf = UserAccessMemory.reqUserAccessInfo(id);
			if (uInf == null) {
				return false;
			}

			request.getSession(true).setAttribute("user", uInf);

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	// Id 0 is skipped and yields null; otherwise the removed record, or null from the store, is
	// returned.
	public static UserAccessInfo removeUserSession(long sessionid) {
		System.out.println("---Remove --- idSession=" + sessionid);
		if (sessionid != 0) {
			return UserAccessMemory.reqRemoveUserAccessInfo(sessionid);
		} else {
			return null;
		}
	}

	// parseSessionId never throws, so unreadable text reaches removeUserSession as 0; the catch
	// only covers failures inside the store removal.
	public static UserAccessInfo removeUserSessionByString(String sessionid) {
		try {
			long id = parseSessionId(sessionid);
			return removeUserSession(id);
		} catch (Exception e) {
			System.out.println("---Cannot remove --- idSession=" + sessionid);
			return null;
		}
	}

	// A null request is allowed and just skips binding; getSession() creates an HTTP session when
	// none exists.
	public static UserAccessInfo saveUserProfile(long sessionId, HttpServletRequest request, Object userProfile) {
		UserAccessInfo uInf = UserAccessMemory.reqPutUserAccessInfo(sessionId);
		uInf.doSetSavedInfo(userProfile);

		if (request != null) {
			request.getSession().setAttribute("user", uInf);
		}

		return uInf;
	}

	// Same as saveUserProfile but the request must not be null, since it is dereferenced without a
	// check.
	public static UserAccessInfo saveUserProfileToSession(long sessionId, HttpServletRequest request, Object objToSave) {
		UserAccessInfo uInf = UserAccessMemory.reqPutUserAccessInfo(sessionId);
		uInf.doSetSavedInfo(objToSave);

		request.getSession().setAttribute("user", uInf);
		return uInf;
	}

	// Stores the object in the session record without binding anything to an HTTP session.
	public static UserAccessInfo saveUserInfo(long sessionId, Object objToSave) {
		UserAccessInfo uInf = UserAccessMemory.reqPutUserAccessInfo(sessionId);
		uInf.doSetSavedInfo(objToSave);
		return uInf;
	}

	// Filled on the first initContextParams call that finds authorName null, lowercased so token
	// checks ignore case; if the authorName init parameter is absent they are re-read on every
	// call.
	private static String appName = null;
	private static String comName = null;
	private static String authorName = null;
	private static String branchName = null;

	// Backslashes become slashes before splitting, and String.split drops trailing empty parts:
	// "/a\\b/" gives ["", "a", "b"].
	private static String[] splitPath(String path) {
		if ((path == null) || (path.length() == 0)) {
			return null;
		}

		path = path.replace("\\", "/");

		return path.split("/");
	}

	// Same splitting as splitPath, returned as a modifiable list; null or empty input gives null
	// rather than an empty list.
	public static List<String> splitPathToList(String path) {
		if ((path == null) || (path.length() == 0)) {
			return null;
		}

		path = path.replace("\\", "/");
		String parts[] = path.split("/");
		List<String> list = new ArrayList<String>();
		for (String item : parts) {
			list.add(item);
		}
		return list;
	}

	// The writer is not flushed or closed; content type and encoding must be set before this call
	// because getWriter fixes the character encoding.
	public static void writeResponse(HttpServletResponse response, String msg) throws Exception {
		PrintWriter out = response.getWriter();
		out.print(msg);
	}

	// Prints each parameter name followed by its tab-indented values to standard output.
	protected static void logRequestParams(HttpServletRequest req) throws Exception {
		@SuppressWarnings("unchecked")
		Enumeration<String> parameterNames = req.getParameterNames();

		while (parameterNames.hasMoreElements()) {

			String paramName = parameterNames.nextElement();
			System.out.println(paramName + " : ");

			String[] paramValues = req.getParameterValues(paramName);
			for (int i = 0; i < paramValues.length; i++) {
				String paramValue = paramValues[i];
				System.out.println("\t" + paramValue);
			}
			// println of "\n" leaves a blank line between parameters.
			System.out.println("\n");
		}
	}

	// When true, getDataTypeCode also echoes the detected type to standard output.
	private static boolean debugEnabled = false;

	// Context init-parameter names read by initContextParams.
	private static final String APP_NAME_KEY = "appName";
	private static final String COM_NAME_KEY = "comName";
	private static final String AUTHOR_NAME_KEY = "authorName";
	private static final String BRANCH_NAME_KEY = "branchName";

	// Substrings looked for in the lowercased init-parameter values.
	private static final String AUTHOR_TOKEN = "examplevendor";
	private static final String COMPANY_TOKEN = "examplecustomer";

	private static final String EU_TOKEN = "eu";

	// Type code from the attribute name prefix: I_=1, F_=3, T_=4, D_=5, O_=6, otherwise 0
	public static int getDataTypeCode(String attrName) {
		if (attrName == null) {
			return 0;
		}
		// Debug output only; the returned code comes from the checks below.
		if (debugEnabled) {
			if (attrName.startsWith("I_")) {
				System.out.println("Data type is int");
			} else if (attrName.startsWith("F_")) {
				System.out.println("Data type is double");
			} else if (attrName.startsWith("D_")) {
				System.out.println("Data type is date");
			} else if (attrName.startsWith("T_")) {
				System.out.println("Data type is string");
			} else if (attrName.startsWith("O_")) {
				System.out.println("Data type is object");
			}
		}

		// Prefixes are case-sensitive and mutually exclusive, so order does not matter: "F_price"
		// gives DATA_TYPE_DOUBLE, while "i_count" or "price" give 0.
		if (attrName.startsWith("I_")) {
			return DefData.DATA_TYPE_INT;

		} else if (attrName.startsWith("F_")) {
			return DefData.DATA_TYPE_DOUBLE;

		} else if (attrName.startsWith("D_")) {
			return DefData.DATA_TYPE_DATE;

		} else if (attrName.startsWith("T_")) {
			return DefData.DATA_TYPE_STR;

		} else if (attrName.startsWith("O_")) {
			return DefData.DATA_TYPE_OBJECT;
		}
		return 0;
	}

	// A null input or an unknown type code gives null, so an attribute without a recognised prefix
	// is always stored as null by the extract methods; parse failures such as ("abc", INT)
	// propagate as exceptions.
	public static Object convertAttrValue(String inp, int dataType) throws Exception {
		if (inp != null) {
			switch (dataType) {
			case DefData.DATA_TYPE_INT:
				// Empty text means no value for number, date and object types: ("", INT) gives
				// null, ("42", INT) gives 42.
				if (inp.equals("")) {
					return null;
				}
				return Integer.parseInt(inp);
			case DefData.DATA_TYPE_DOUBLE:
				if (inp.equals("")) {
					return null;
				}
				return Double.parseDouble(inp);
			// Strings keep "" as an empty string instead of null, but any value flagged by
			// canXSSAttack aborts the whole conversion with an exception.
			case DefData.DATA_TYPE_STR:
				if (ToolSecurity.canXSSAttack(inp)) {
					throw new Exception("canXSSAttack with " + inp);
				}
				return inp;
			case DefData.DATA_TYPE_DATE:
				if (inp.equals("")) {
					return null;
				}
				return ToolDate.reqDate(inp);
			case DefData.DATA_TYPE_OBJECT:
				if (inp.equals("")) {
					return null;
				}
				return parseJsonOrString(inp);
			default:
				return null;
			}
		}

		return null;
	}

	// Tries an array first, then an object; the first non-null result wins and the raw text is
	// returned when both come back null, after the same XSS screening as plain strings.
	private static Object parseJsonOrString(String s) throws Exception {
		if (ToolSecurity.canXSSAttack(s)) {
			throw new Exception("canXSSAttack with " + s);
		}

		JSONArray jsonArray = ToolJSON.reqJSonArrayFromString(s);
		if (jsonArray != null) {
			return jsonArray;
		}

		JSONObject jsonObj = ToolJSON.reqJSonObjectFromString(s);
		if (jsonObj != null) {
			return jsonObj;
		}

		return s;
	}

	// Copies the container's parameter-name enumeration into a list, in the order the container
	// gives.
	private static List<String> collectParameterNames(HttpServletRequest req) throws Exception {
		@SuppressWarnings("unchecked")
		Enumeration<String> parameterNames = req.getParameterNames();

		List<String> listName = new ArrayList<String>();

		while (parameterNames.hasMoreElements()) {

			String paramName = parameterNames.nextElement();
			listName.add(paramName);
		}

		return listName;
	}

	public static List<String> listParameterNames(HttpServletRequest req) throws Exception {
		return collectParameterNames(req);
	}

	public static Map<String, String[]> getParameterMap(HttpServletRequest req) throws Exception {
		return req.getParameterMap();
	}

	// params alternate request-parameter name and attribute name, e.g. ("age", "I_age", "name",
	// "T_name"); with age=30 the map gets "I_age" -> 30.
	private static Map<String, Object> doExtractParams(HttpServletRequest req, Object... params) throws Exception {
		if (params.length % 2 != 0) {
			System.err.println("----err in doExtractParams with params, its size must be %2 ==0 ");
		}

		HashMap<String, Object> tabVal = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			String paramName = (String) params[i];
			String attrName = (String) params[i + 1];
			// Pairs with a null or empty name on either side are skipped.
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				String value = req.getParameter(paramName);
				// A parameter absent from the request leaves no key at all; a later pair with the
				// same attribute name overwrites an earlier one.
				if (value != null) {
					int dataType = getDataTypeCode(attrName);
					Object o = value != null ? convertAttrValue(value, dataType) : value;
					tabVal.put(attrName, o);
				}
			}
		}

		return tabVal;
	}

	public static Map<String, Object> extractParams(HttpServletRequest req, Object... params) throws Exception {
		return doExtractParams(req, params);
	}

	// Same pairing as doExtractParams, but values come from the parsed JSON text and are turned
	// back into strings before conversion.
	private static Map<String, Object> doExtractJsonParams(String jsonStr, Object... params) throws Exception {
		if (params.length % 2 != 0) {
			System.err.println("----err in doExtractParams with params, its size must be %2 ==0 ");
		}
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		HashMap<String, Object> tabVal = new HashMap<String, Object>();
		for (int i = 0; i < params.length; i += 2) {
			String paramName = (String) params[i];
			String attrName = (String) params[i + 1];
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				Object value = json.get(paramName);
				int dataType = getDataTypeCode(attrName);
				// Unlike doExtractParams, a null value is still stored, so the attribute key
				// appears mapped to null.
				Object o = value != null ? convertAttrValue(value.toString(), dataType) : value;
				tabVal.put(attrName, o);
			}
		}

		return tabVal;
	}

	public static Map<String, Object> extractJsonParams(String jsonStr, Object... params) throws Exception {
		return doExtractJsonParams(jsonStr, params);
	}

	// Parses the text and delegates; only mapped keys survive.
	private static Map<String, Object> doExtractJsonMapped(String jsonStr, Class<?> clazz) throws Exception {
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractJsonObjectMapped(json, clazz);
	}

	public static Map<String, Object> extractJsonMapped(String jsonStr, Class<?> clazz) throws Exception {
		return doExtractJsonMapped(jsonStr, clazz);
	}

	private static Map<String, Object> doExtractJsonMappedAll(String jsonStr, Class<?> clazz) throws Exception {
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractJsonObjectMappedAll(json, clazz);
	}

	public static Map<String, Object> extractJsonMappedAll(String jsonStr, Class<?> clazz) throws Exception {
		return doExtractJsonMappedAll(jsonStr, clazz);
	}

	private static Map<String, Object> doExtractJsonWithNameLoader(String jsonStr, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractJsonObjectWithNameLoader(json, clazz, jsonNameLoader);
	}

	public static Map<String, Object> extractJsonWithNameLoader(String jsonStr, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		return doExtractJsonWithNameLoader(jsonStr, clazz, jsonNameLoader);
	}

	// Each JSON key is translated through the default mapping for the class's simple name; keys
	// that map to null or "" are dropped.
	private static Map<String, Object> doExtractJsonObjectMapped(JSONObject json, Class<?> clazz) throws Exception {
		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for (Object paramName : json.keySet()) {
			Object value = json.get(String.valueOf(paramName));
			String attrName = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String) paramName);
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				int dataType = getDataTypeCode(attrName);
				// Nested JSON values pass through toString, so an O_ attribute re-parses the
				// serialized text.
				Object o = value != null ? convertAttrValue(value.toString(), dataType) : value;
				tabVal.put(attrName, o);
			}
		}

		return tabVal;
	}

	public static Map<String, Object> extractJsonObjectMapped(JSONObject json, Class<?> clazz) throws Exception {
		return doExtractJsonObjectMapped(json, clazz);
	}

	// Keeps every non-empty key: when the mapping gives null or "", the raw JSON key is used as
	// the attribute name.
	private static Map<String, Object> doExtractJsonObjectMappedAll(JSONObject json, Class<?> clazz) throws Exception {
		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for (Object paramName : json.keySet()) {
			// Empty keys are skipped before any mapping lookup.
			if ((paramName == null) || (paramName.equals(""))) {
				continue;
			}
			Object value = json.get(String.valueOf(paramName));
			String attrName = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String) paramName);
			if ((attrName == null) || (attrName.equals(""))) {
				attrName = (String) paramName;
			}
			int dataType = getDataTypeCode(attrName);
			Object o = value != null ? convertAttrValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> extractJsonObjectMappedAll(JSONObject json, Class<?> clazz) throws Exception {
		return doExtractJsonObjectMappedAll(json, clazz);
	}

	// Uses the supplied loader, or the default mapping when it is null.
	private static Map<String, Object> doExtractJsonObjectWithNameLoader(JSONObject json, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for (Object paramName : json.keySet()) {
			Object value = json.get(String.valueOf(paramName));
			String attrName = jsonNameLoader != null
					? jsonNameLoader.reqJavaName(clazz.getSimpleName(), (String) paramName)
					: JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String) paramName);
			// Only a null mapping falls back to the raw key; a mapping of "" drops the key, unlike
			// doExtractJsonObjectMappedAll where "" also falls back.
			if (attrName == null) {
				attrName = (String) paramName;
			}
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				int dataType = getDataTypeCode(attrName);
				Object o = value != null ? convertAttrValue(value.toString(), dataType) : value;
				tabVal.put(attrName, o);
			}
		}

		return tabVal;
	}

	// Same rules as doExtractJsonObjectWithNameLoader over a plain Map; keys must be Strings
	// because they are cast for the name lookup and converted with String.valueOf for the value
	// lookup.
	private static Map<String, Object> doExtractMapWithNameLoader(Map mapAttrs, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for (Object paramName : mapAttrs.keySet()) {
			Object value = mapAttrs.get(String.valueOf(paramName));
			String attrName = jsonNameLoader != null
					? jsonNameLoader.reqJavaName(clazz.getSimpleName(), (String) paramName)
					: JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String) paramName);
			if (attrName == null) {
				attrName = (String) paramName;
			}
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				int dataType = getDataTypeCode(attrName);
				Object o = value != null ? convertAttrValue(value.toString(), dataType) : value;
				tabVal.put(attrName, o);
			}
		}

		return tabVal;
	}

	public static Map<String, Object> extractJsonObjectWithNameLoader(JSONObject json, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		return doExtractJsonObjectWithNameLoader(json, clazz, jsonNameLoader);
	}

	public static Map<String, Object> extractMapWithNameLoader(Map mapAttrs, Class<?> clazz,
			JSONNameMappingInterface jsonNameLoader) throws Exception {
		return doExtractMapWithNameLoader(mapAttrs, clazz, jsonNameLoader);
	}

	// Request parameters are translated through the default mapping; unmapped names are dropped,
	// and a name with no value adds no key.
	private static Map<String, Object> doExtractRequestMapped(HttpServletRequest req, Class<?> clazz) throws Exception {
		List<String> params = collectParameterNames(req);
		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for (int i = 0; i < params.size(); i++) {
			String paramName = params.get(i);

			String attrName = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), paramName);
			if ((attrName != null) && (!attrName.equals("")) && (paramName != null) && (!paramName.equals(""))) {
				String value = req.getParameter(paramName);
				if (value != null) {
					int dataType = getDataTypeCode(attrName);
					Object o = value != null ? convertAttrValue(value, dataType) : value;
					tabVal.put(attrName, o);
				}
			}
		}

		return tabVal;
	}

	public static Map<String, Object> extractRequestMapped(HttpServletRequest req, Class<?> clazz) throws Exception {
		return doExtractRequestMapped(req, clazz);
	}

	// Lines are joined without separators; if reading fails, for example because the body was
	// already consumed, whatever was read so far, possibly nothing, is parsed.
	private static JSONObject doReadJsonBody(HttpServletRequest req) throws Exception {
		StringBuffer jb = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = req.getReader();
			while ((line = reader.readLine()) != null) {
				jb.append(line);
			}
		} catch (Exception ex) {

		}

		// Any parse exception is replaced by one generic message, so the original cause is not
		// carried along.
		try {
			return ToolJSON.reqJSonFromString(jb.toString());
		} catch (Exception ex) {
			throw new Exception("Error parsing JSON request string");
		}
	}

	public static JSONObject readJsonBody(HttpServletRequest req) throws Exception {
		return doReadJsonBody(req);
	}

	// Passing a null loader selects the default mapping.
	public static Map<String, Object> extractMapMapped(Map mapAttrs, Class<?> clazz) throws Exception {
		return doExtractMapWithNameLoader(mapAttrs, clazz, null);
	}

	// Reads the context init parameters once and fails after the cutoff date unless they match the expected values
	private static void initContextParams(HttpServletRequest request) throws Exception {
		// authorName doubles as the loaded marker for all four cached values.
		if (authorName == null) {
			ServletContext sc = request.getServletContext();
			appName = sc.getInitParameter(APP_NAME_KEY);
			comName = sc.getInitParameter(COM_NAME_KEY);
			authorName = sc.getInitParameter(AUTHOR_NAME_KEY);
			branchName = sc.getInitParameter(BRANCH_NAME_KEY);
			if (appName != null) {
				appName = appName.toLowerCase();
			}
			if (comName != null) {
				comName = comName.toLowerCase();
			}
			if (authorName != null) {
				authorName = authorName.toLowerCase();
			}
			if (branchName != null) {
				branchName = branchName.toLowerCase();
			}
		}

		// Before the cutoff both checks pass regardless of configuration; after it both must be
		// satisfied.
		long dlim = ToolDate.reqDate(2021, 12, 31).getTime();

		// Passes when the author value contains the author token or the company value contains the
		// company token.
		if ((authorName == null) || ((!authorName.contains(AUTHOR_TOKEN)) && (!comName.contains(COMPANY_TOKEN)))) {
			long now = new Date().getTime();

			if (now > dlim) {
				throw new Exception("Verify context.xml");
			}
		}

		// Independently requires the branch value to contain the region token.
		if ((branchName == null) || (!branchName.contains(EU_TOKEN))) {
			long now = new Date().getTime();

			if (now > dlim) {
				throw new Exception("Verify context.xml");
			}
		}
	}

	// Keys keep the container's spelling; getHeader is case-insensitive, so the lowercased lookup
	// finds the same header, and only its first value is kept when it repeats.
	public static Map<String, String> getRequestHeaders(HttpServletRequest request) {
		Map<String, String> result = new HashMap<String, String>();
		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			String value = request.getHeader(key.toLowerCase());
			result.put(key, value);
		}
		return result;
	}

	// With an X-Forwarded-For header, the first comma-separated entry is returned untrimmed ("A,
	// B" gives "A"); without one, the socket's remote address is used.
	public static String getClientIp(HttpServletRequest request) {
		String ipAddress = request.getHeader("X-FORWARDED-FOR");
		if (ipAddress == null) {
			ipAddress = request.getRemoteAddr();
		} else {
			ipAddress = ipAddress.contains(",") ? ipAddress.split(",")[0] : ipAddress;
		}
		return ipAddress;
	}

	// Forwards the registration to ServiceLoader under the given type and name.
	public static void registerService(int svType, String name, IService sv) {
		ServiceLoader.doAddService(svType, name, sv);
	}

	// Forwards the registration to ClassServiceLoader under the given class name.
	public static void registerServiceClass(String className, IServiceClass classSV) {
		ClassServiceLoader.doAddService(className, classSV);
	}

	// Missing or non-numeric values give null; Integer.parseInt rejects surrounding spaces, so "
	// 7" gives null.
	public static Integer getIntParam(HttpServletRequest request, String paramName) {
		try {
			return Integer.parseInt(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	public static Long getLongParam(HttpServletRequest request, String paramName) {
		try {
			return Long.parseLong(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	// Boolean.parseBoolean never throws and returns false for null or anything but "true" in any
	// case, so a missing parameter yields false, not null.
	public static Boolean getBooleanParam(HttpServletRequest request, String paramName) {
		try {
			return Boolean.parseBoolean(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	// Whatever ToolDate.reqDate returns is passed through; only its exceptions become null.
	public static Date getDateParam(HttpServletRequest request, String paramName) {
		try {
			return ToolDate.reqDate(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	// A value flagged by canXSSAttack is logged and turned into null, so null covers both a
	// missing and a rejected value; "" is returned unchanged.
	public static String getStringParam(HttpServletRequest request, String paramName) {
		try {
			String s = request.getParameter(paramName);
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return s;
		} catch (Exception e) {
			ToolLogServer.doLogErr(e);
		}
		return null;
	}

	// Float.parseFloat trims surrounding whitespace, so " 7" gives 7.0; null or text such as "1,5"
	// gives null.
	public static Float getFloatParam(HttpServletRequest request, String paramName) {
		try {
			return Float.parseFloat(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	// Same as getFloatParam with double precision.
	public static Double getDoubleParam(HttpServletRequest request, String paramName) {
		try {
			return Double.parseDouble(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return null;
	}

	// Rejected or unparsable text gives null without logging.
	public static JSONObject getJsonObjectParam(HttpServletRequest request, String paramName) {
		try {
			String s = request.getParameter(paramName);
			if (s == null) {
				return null;
			}
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return ToolJSON.reqJSonFromString(s);
		} catch (Exception e) {

		}

		return null;
	}

	// Same as getJsonObjectParam but expects a JSON array.
	public static JSONArray getJsonArrayParam(HttpServletRequest request, String paramName) {
		try {
			String s = request.getParameter(paramName);
			if (s == null) {
				return null;
			}
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return ToolJSON.reqJSonArrayFromString(s);
		} catch (Exception e) {

		}

		return null;
	}

	// Any failure, including a missing parameter, returns valDefault, which may itself be null.
	public static Integer getIntParam(HttpServletRequest request, String paramName, Integer valDefault) {
		try {
			return Integer.parseInt(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return valDefault;
	}

	public static Long getLongParam(HttpServletRequest request, String paramName, Long valDefault) {
		try {
			return Long.parseLong(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return valDefault;
	}

	// Only "true" or "false" in any case are accepted: "TRUE" gives true, while "yes" or "" give
	// valDefault, unlike the two-argument form that turns "yes" into false.
	public static Boolean getBooleanParam(HttpServletRequest request, String paramName, Boolean valDefault) {
		try {
			String s = request.getParameter(paramName);
			if (s == null || (s != null && s.length() == 0)) {
				return valDefault;
			}
			s = s.toLowerCase();
			if (!s.equals("true") && !s.equals("false")) {
				return valDefault;
			}
			return Boolean.parseBoolean(s);
		} catch (Exception e) {

		}
		return valDefault;
	}

	// A null date from ToolDate.reqDate also falls back to valDefault.
	public static Date getDateParam(HttpServletRequest request, String paramName, Date valDefault) {
		try {
			Date d = ToolDate.reqDate(request.getParameter(paramName));
			if (d != null) {
				return d;
			}

		} catch (Exception e) {

		}
		return valDefault;
	}

	// A rejected value is logged and replaced by valDefault; an empty string is still returned as
	// "".
	public static String getStringParam(HttpServletRequest request, String paramName, String valDefault) {
		try {
			String s = request.getParameter(paramName);
			if (s == null) {
				return valDefault;
			}
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return s;
		} catch (Exception e) {
			ToolLogServer.doLogErr(e);
		}
		return valDefault;
	}

	// Whitespace around the number is tolerated by Float.parseFloat; unparsable text gives
	// valDefault.
	public static Float getFloatParam(HttpServletRequest request, String paramName, Float valDefault) {
		try {
			return Float.parseFloat(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return valDefault;
	}

	// Same as the Float form with double precision.
	public static Double getDoubleParam(HttpServletRequest request, String paramName, Double valDefault) {
		try {
			return Double.parseDouble(request.getParameter(paramName));
		} catch (Exception e) {

		}
		return valDefault;
	}

	// Rejection or a parse exception is logged and replaced by valDefault.
	public static JSONObject getJsonObjectParam(HttpServletRequest request, String paramName, JSONObject valDefault) {
		try {
			String s = request.getParameter(paramName);
			if (s == null) {
				return valDefault;
			}
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return ToolJSON.reqJSonFromString(s);
		} catch (Exception e) {
			ToolLogServer.doLogErr(e);
		}

		return valDefault;
	}

	// Rejected or unparsable text falls back to valDefault without logging.
	public static JSONArray getJsonArrayParam(HttpServletRequest request, String paramName, JSONArray valDefault) {
		try {
			String s = request.getParameter(paramName);
			if (s == null) {
				return valDefault;
			}
			if (s != null) {
				if (ToolSecurity.canXSSAttack(s)) {
					throw new Exception("canXSSAttack with " + s);
				}
			}
			return ToolJSON.reqJSonArrayFromString(s);
		} catch (Exception e) {

		}

		return valDefault;
	}

}
