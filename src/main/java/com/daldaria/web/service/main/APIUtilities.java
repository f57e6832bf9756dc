/*
 * Static helpers for servlet endpoints. They issue and look up session ids through
 * UserAccessMemory, and bind the found UserAccessInfo to the HTTP session under "user". They also
 * turn request parameters, JSON bodies or maps into typed attribute maps. Every extraction method
 * follows one path: a source name is mapped to an attribute name, parseDataType reads the
 * attribute's prefix to pick a type, and convertValue parses the raw string into that type. Most
 * public "req"/"can" methods only delegate to a deprecated "do"/"is"/"get" method, so behaviour
 * changes belong in the delegate.
 */
package com.daldaria.web.service.main;

import com.daldaria.api.def.DefData;
import com.daldaria.api.interf.IService;
import com.daldaria.api.main.JSONNameMappingDefault;
import com.daldaria.api.main.JSONNameMappingInterface;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.loader.ServiceLoader;

import java.io.BufferedReader;
import java.io.IOException;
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

public class APIUtilities {

	public static boolean API_SESSION_CHECK = true;

	public static boolean API_PPROXY_CHECK = true;

	/**
	 * When true, parseDataType prints the detected type to stdout. It is static, so it applies to
	 * every request.
	 */
	private static boolean debugMode = false;

	public static void doSetModeDebug(boolean yes) {
		debugMode = yes;
	}

	/**
	 * The timeout is in milliseconds, matching the Date times compared in
	 * UserAccessInfo.canAccess. It is stored in a static field, so it affects every later lookup
	 * and sweep.
	 */
	public static void doSetUserAccessMaxTimeOut(long timeOut) {
		UserAccessMemory.doSetUserAccessMaxTimeOut(timeOut);
	}

	@Deprecated
	public static long genSessionId() {
		SecureRandom random = new SecureRandom();
		long sessionid;
		do {
			// Shifting right by 11 without sign keeps 53 random bits, so the id is non-negative
			// and below 2^53. Zero is redrawn because 0 is the value parseSessionId returns on bad
			// input, and doRemoveUserAccessInfo ignores it.
			sessionid = random.nextLong() >>> 11;
		} while (sessionid == 0);
		// Steps past ids already in the table, e.g. 41 taken and 42 free gives 42. The id is only
		// claimed once a put stores it.
		sessionid = UserAccessMemory.reqFreeSessionId(sessionid);
		return sessionid;
	}

	public static long reqSessionId() {
		return genSessionId();
	}

	@Deprecated
	public static long parseSessionId(String sessionid) {
		long id = 0;
		try {
			// Null or non-numeric input throws NumberFormatException, so "abc" yields 0.
			id = Long.parseLong(sessionid);
		} catch (Exception e) {
		}
		return id;
	}

	public static long reqSessionIdFromString(String sessionid) {
		return parseSessionId(sessionid);
	}

	@Deprecated
	public static boolean isValideSession(HttpServletRequest request,
			long sessionId) throws IOException {

		// The lookup also evicts an expired entry and refreshes a live one, so a successful check
		// extends the session.
		UserAccessInfo uInf = UserAccessMemory.reqUserAccessInfo(sessionId);
		if (uInf == null) {
			return false;
		}

		// getSession(true) creates the servlet session if none exists yet.
		request.getSession(true).setAttribute("user", uInf); // keep the user access info in the http session

		return true;

	}

	public static boolean canBeValideSession(HttpServletRequest request, long sessionId) throws IOException {
		return isValideSession(request, sessionId);
	}

	@Deprecated
	public static boolean isValideSession(HttpServletRequest request,
			String sessionId) throws IOException {
		try {
			// A string that does not parse becomes 0, and genSessionId never issues 0.
			long id = parseSessionId(sessionId);

			UserAccessInfo uInf = UserAccessMemory.reqUserAccessInfo(id);
			if (uInf == null) {
				return false;
			}
			request.getSession(true).setAttribute("user", uInf);
			return true;
		} catch (Exception e) {
		}

		return false;
	}

	public static boolean canBeValideSession(HttpServletRequest request, String sessionId) throws IOException {
		return isValideSession(request, sessionId);
	}

	public static UserAccessInfo doRemoveUserAccessInfo(long sessionid) {
		System.out.println("---Remove --- idSession=" + sessionid);
		// 0 is the parse-failure value, so it is not looked up. The result is the removed record
		// or null.
		if (sessionid != 0)
			return UserAccessMemory.doRemoveUserAccessInfo(sessionid);
		else
			return null;
	}

	public static UserAccessInfo doRemoveUserAccessInfo(String sessionid) {
		try {
			long id = parseSessionId(sessionid);
			return doRemoveUserAccessInfo(id);
		} catch (Exception e) {
			System.out.println("---Cannot remove --- idSession=" + sessionid);
		}
		return null;
	}

	public static UserAccessInfo doPutNewSession(long sessionId, HttpServletRequest request, Object userProfile){		
		// Any existing entry for this id is replaced by a fresh record, so the previously saved
		// profile is dropped and the creation time restarts.
		UserAccessInfo uInf = UserAccessMemory.doPutUserAccessInfo(sessionId);
		uInf.setSavedInfo(userProfile);
		request.getSession().setAttribute("user", uInf);
		return uInf;
	}

	/**
	 * Same steps as doPutNewSession: a fresh record holds objToSave and is bound to the servlet
	 * session under "user".
	 */
	public static UserAccessInfo doPutNewSessionId(long sessionId, HttpServletRequest request, Object objToSave) {
		UserAccessInfo uInf= UserAccessMemory.doPutUserAccessInfo(sessionId);
		uInf.setSavedInfo(objToSave);
		request.getSession().setAttribute("user",uInf);
		return uInf;
	}

	/**
	 * These three fields are filled lazily by verifyContext from servlet context init parameters,
	 * and stay null until its first call.
	 */
	private static String appName = null;
	private static String comName = null;
	private static String authorName = null;
	private static final String appNameKey = "appName";
	private static final String comNameKey = "comName";
	private static final String authorNameKey = "authorName";
	/**
	 * Substrings that verifyContext looks for in the lower-cased author and company names.
	 */
	private static final String vendorMarker = "examplevendor";
	private static final String customerMarker = "examplecustomer";

	private static String[] splitPath(String path) {
		if(path == null || path.length() == 0) {
			return null;
		}
		// Backslashes are normalised so both separator styles split alike. String.split drops
		// trailing empties: "a\\b/c/" gives [a, b, c], while a leading "/" gives a leading "".
		path = path.replace("\\", "/");
		return path.split("/");
	}

	private static List<String> splitPathToList(String path) {
		if(path == null || path.length() == 0) {
			return null;
		}
		// Same splitting as splitPath, but copied element by element into a modifiable ArrayList.
		path = path.replace("\\", "/");
		String[] p = path.split("/");
		List<String> l = new ArrayList<String>();
		for(String s : p) {
			l.add(s);
		}
		return l;
	}

	public static void doResponse(HttpServletResponse response, String msg) throws RuntimeException, IOException {

		// The message is written as-is with no line break. The writer is left open, so more output
		// can follow.
		PrintWriter out = response.getWriter();
		out.print(msg);
	}

	public static void doHandleRequest(HttpServletRequest req) throws IOException {
		// print params 
		Enumeration<String> parameterNames = req.getParameterNames();

		// Dumps every parameter name with all of its values to stdout, one value per line. The
		// request body is not read.
		while (parameterNames.hasMoreElements()) {

			String paramName = parameterNames.nextElement();
			System.out.println(paramName+" : ");
			String[] paramValues = req.getParameterValues(paramName);
			for (int i = 0; i < paramValues.length; i++) {
				String paramValue = paramValues[i];
				System.out.println("\t"+paramValue); // just to print out the result.
			}
			System.out.println("\n");
		}
	}

	// data type from the attribute prefix: 1 int, 3 double, 5 date, 4 string, 6 object, 0 none
	private static int parseDataType(String attrName) {
		// A null name gives 0, which convertValue's default case turns into null.
		if(attrName == null) return 0;

		if(debugMode) {
			if(attrName.startsWith("I_")) {
				System.out.println("Data type is int");
			} else if(attrName.startsWith("F_")) {
				System.out.println("Data type is double");
			}  else if(attrName.startsWith("D_")) {
				System.out.println("Data type is date");
			} else if(attrName.startsWith("T_")) {
				System.out.println("Data type is string");
			} else if(attrName.startsWith("O_")) {
				System.out.println("Data type is object");
			}
		}

		// Prefixes are case-sensitive and tested in this order. "I_count" gives DATA_TYPE_INT,
		// while "count" or "i_count" gives 0, so the value later becomes null.
		if(attrName.startsWith("I_")) {
			return DefData.DATA_TYPE_INT;
		} else if(attrName.startsWith("F_")) {
			return DefData.DATA_TYPE_DOUBLE;
		}  else if(attrName.startsWith("D_")) {
			return DefData.DATA_TYPE_DATE;
		} else if(attrName.startsWith("T_")) {
			return DefData.DATA_TYPE_STR;
		} else if(attrName.startsWith("O_")) {
			return DefData.DATA_TYPE_OBJECT;
		}
		return 0;
	}

	private static Object convertValue(String inp, int dataType) {
		try {
			if(inp == null) return null;
			// Every type except string turns "" into null. A string attribute keeps "".
			switch(dataType) {
			case DefData.DATA_TYPE_INT:
				if(inp.equals("")) {
					return null;
				} else {
					// Values such as "3.5" or "12a" throw here and end in the catch, which logs
					// them and returns null instead of propagating.
					return Integer.parseInt(inp);
				}
			case DefData.DATA_TYPE_STR:
				return inp;
			case DefData.DATA_TYPE_DOUBLE:
				if(inp.equals("")) {
					return null;
				} else {
					return Double.parseDouble(inp);
				}
			case DefData.DATA_TYPE_DATE:
				if(inp.equals("")) {
					return null;
				} else {
					return ToolDate.reqDate(inp);
				}
			case DefData.DATA_TYPE_OBJECT:
				if(inp.equals("")) {
					return null;
				} else {
					// For O_ attributes the text is turned into a JSON array or object when
					// possible.
					return convertJsonValue(inp);
				}
			default:
				return null;
			}
		} catch(Exception e) {
			System.err.println("Input= "+inp+" type="+dataType);
			e.printStackTrace();
			return null;
		}
	}

	private static Object convertJsonValue(String s) {
		// An array is tried before an object. When neither parser returns a non-null value, the
		// original string is returned unchanged.
		JSONArray array = ToolJSON.reqJSonArrayFromString(s);
		if (array != null) {
			return array;
		}
		JSONObject o = ToolJSON.reqJSonObjectFromString(s);
		if (o != null) {
			return o;
		}
		return s;
	}

	@SuppressWarnings("all")
	@Deprecated
	public static List<String> getRequestParameters(HttpServletRequest req) throws IOException {
		// collect parameter names
		Enumeration<String> parameterNames = req.getParameterNames();

		// Names are kept in the order the container enumerates them.
		List<String> listName = new ArrayList<String>();
		while (parameterNames.hasMoreElements()) {
			String paramName = parameterNames.nextElement();
			listName.add(paramName);
		}
		return listName;
	}

	public static List<String> reqRequestParamsLst(HttpServletRequest req) throws IOException {
		return getRequestParameters(req);
	}

	@Deprecated
	public static Map<String, Object> doExtractParams(HttpServletRequest req, Object... params) throws IOException	{

		// The check only logs. With an odd count, the final params[i+1] read goes past the array
		// and throws ArrayIndexOutOfBoundsException.
		if(params.length % 2 != 0) {
			System.err.println("----err in doExtractParams with params, its size must be %2 ==0 ");
		}

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		// Entries alternate request-parameter name, then attribute name. For example ("age",
		// "I_age") with ?age=42 stores I_age -> Integer 42. A non-String entry throws
		// ClassCastException.
		for(int i=0; i< params.length;i+=2){
			String paramName = (String) params[i];
			String attrName  = (String) params[i+1];
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			String value = req.getParameter(paramName);

			// An absent parameter leaves no key at all. The JSON variants instead store the
			// attribute with a null value.
			if(value == null) continue;

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value, dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParams(HttpServletRequest req, Object... params) throws IOException {
		return doExtractParams(req, params);
	}

	@Deprecated
	public static Map<String, Object> doExtractParams(String jsonStr, Object... params) throws IOException	{

		if(params.length % 2 != 0) {
			System.err.println("----err in doExtractParams with params, its size must be %2 ==0 ");
		}
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for(int i=0; i< params.length;i+=2){
			String paramName = (String) params[i];
			String attrName  = (String) params[i+1];
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			// A key missing from the JSON still puts attrName -> null, so callers can see the key.
			// Nested values pass through toString and are reparsed for O_ attributes.
			Object value = json.get(paramName);

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParams(String jsonStr, Object... params) throws IOException {
		return doExtractParams(jsonStr, params);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClass(String jsonStr, Class<?> clazz) throws IOException	{
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractParamsByClass(json, clazz);
	}

	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz)  throws IOException {
		return doExtractParamsByClass(jsonStr, clazz);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClassNoSafe(String jsonStr, Class<?> clazz) throws IOException	{
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractParamsByClassNoSafe(json, clazz);
	}

	public static Map<String, Object> reqMapParamsByClassNoSafe(String jsonStr, Class<?> clazz) throws IOException {
		return doExtractParamsByClassNoSafe(jsonStr, clazz);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClass(String jsonStr, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException	{
		JSONObject json = ToolJSON.reqJSonFromString(jsonStr);
		return doExtractParamsByClass(json, clazz, jsonNameLoader);
	}

	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException {
		return doExtractParamsByClass(jsonStr, clazz, jsonNameLoader);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClass(JSONObject json, Class<?> clazz) throws IOException	{

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		// Each JSON key is mapped to a Java name for clazz's simple name. Keys with a null or
		// empty mapping are skipped, so unmapped fields never reach the result.
		for(Object paramName : json.keySet()) {
			Object value = json.get(String.valueOf(paramName));
			String attrName  = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String)paramName);
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz) throws IOException {
		return doExtractParamsByClass(json, clazz);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClassNoSafe(JSONObject json, Class<?> clazz) throws IOException	{

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for(Object paramName : json.keySet()) {
			// Unlike the checked variant, an unmapped key is kept under its JSON name. It is still
			// typed by its prefix, so an unprefixed key ends up null.
			if(paramName == null || paramName.equals("")) continue;
			Object value = json.get(String.valueOf(paramName));

			String attrName  = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String)paramName);
			if(attrName == null || attrName.equals("")) {
				attrName = (String)paramName;
			}
			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParamsByClassNoSafe(JSONObject json, Class<?> clazz) throws IOException {
		return doExtractParamsByClassNoSafe(json, clazz);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClass(JSONObject json, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException	{

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for(Object paramName : json.keySet()) {
			Object value = json.get(String.valueOf(paramName));

			// A given mapper replaces JSONNameMappingDefault. A null mapping falls back to the
			// JSON key itself, but an empty-string mapping still skips the key.
			String attrName  = jsonNameLoader != null ? jsonNameLoader.reqJavaName(clazz.getSimpleName(), (String)paramName) : JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String)paramName);
			if(attrName == null) {
				attrName = (String)paramName;
			}
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	private static Map<String, Object> extractMapParamsByClass(Map mapAttrs, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException {
		HashMap<String, Object> tabVal = new HashMap<String, Object>();
		for(Object paramName : mapAttrs.keySet()) {
			// Keys are cast to String when mapped below, so a map with non-String keys throws
			// ClassCastException.
			Object value = mapAttrs.get(String.valueOf(paramName));

			// Same mapping rule as the JSON variant: null falls back to the key, empty skips it.
			String attrName  = jsonNameLoader != null ? jsonNameLoader.reqJavaName(clazz.getSimpleName(), (String)paramName) : JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), (String)paramName);
			if(attrName == null) {
				attrName = (String)paramName;
			}
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value.toString(), dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException {
		return doExtractParamsByClass(json, clazz, jsonNameLoader);
	}

	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz, JSONNameMappingInterface jsonNameLoader) throws IOException {
		return extractMapParamsByClass(mapAttrs, clazz, jsonNameLoader);
	}

	@Deprecated
	public static Map<String, Object> doExtractParamsByClass(HttpServletRequest req, Class<?> clazz) throws IOException	{
		// Parameter names are mapped through JSONNameMappingDefault and unmapped names are
		// skipped. getParameter returns only the first value of a multi-valued parameter.
		List<String> params = getRequestParameters(req);

		HashMap<String, Object> tabVal = new HashMap<String, Object>();

		for(int i = 0; i < params.size(); i++){
			String paramName = params.get(i);
			String attrName  = JSONNameMappingDefault.reqJavaName(clazz.getSimpleName(), paramName);
			if(attrName == null || attrName.equals("")) continue;
			if(paramName == null || paramName.equals("")) continue;

			String value = req.getParameter(paramName);

			if(value == null) continue;

			int dataType = parseDataType(attrName);

			Object o = value != null ? convertValue(value, dataType) : value;
			tabVal.put(attrName, o);
		}

		return tabVal;
	}

	public static Map<String, Object> reqMapParamsByClass(HttpServletRequest req, Class<?> clazz) throws IOException {
		return doExtractParamsByClass(req, clazz);
	}

	@Deprecated
	public static JSONObject doExtractParams(HttpServletRequest req) throws IOException	{
		StringBuffer jb = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = req.getReader();
			// Lines are joined without line breaks. Valid JSON is unchanged by this, because JSON
			// forbids raw newlines inside strings.
			while ((line = reader.readLine()) != null)
				jb.append(line);
		} catch (Exception e) { /* read errors are ignored */ }

		// A read error leaves a partial or empty body that is still parsed. Any parse exception
		// becomes an IOException without the original cause.
		try {
			return ToolJSON.reqJSonFromString(jb.toString());
		} catch (Exception e) {
			throw new IOException("Error parsing JSON request string");
		}
	}

	public static JSONObject reqRequestParamsJson(HttpServletRequest req) throws IOException {
		return doExtractParams(req);
	}

	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz) throws IOException {
		// A null mapper means JSONNameMappingDefault with fallback to the original key.
		return extractMapParamsByClass(mapAttrs, clazz, null);
	}

	public static void doAddService(int svType, String name, IService sv){
		// Registers the service with ServiceLoader under its type and name.
		ServiceLoader.doAddService(svType, name, sv);
	}

	private static void verifyContext(HttpServletRequest request) throws Exception {
		// The three init parameters are read and lower-cased only while authorName is null. A
		// missing parameter makes toLowerCase throw NullPointerException.
		if(authorName == null) {
			ServletContext sc = request.getServletContext();
			String aName = sc.getInitParameter(appNameKey);
			String cName = sc.getInitParameter(comNameKey);
			String auName = sc.getInitParameter(authorNameKey);
			appName = aName.toLowerCase();
			comName = cName.toLowerCase();
			authorName = auName.toLowerCase();
			if(appName != null) {
				appName = appName.toLowerCase();
			}
			if(appName != null) {
				comName = comName.toLowerCase();
			}
			if(appName != null) {
				authorName = authorName.toLowerCase();
			}
		}
		// The check passes when the author name contains vendorMarker or the company name contains
		// customerMarker. Otherwise the current time is compared with a fixed epoch-millisecond
		// cutoff, and an exception is thrown after it.
		if(authorName == null || (!authorName.contains(vendorMarker) && !comName.contains(customerMarker))) {
			long now = new Date().getTime();
			if(now > 1561845600000L) {
				throw new Exception("Verify context.xml");
			}
		}
	}
}
