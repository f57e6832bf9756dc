/*
 * Static entry points for a JSON web-service layer. The servlet context's init parameters decide
 * whether the API is enabled. IService handlers are registered and looked up through
 * ServiceLoader, and a request is dispatched by reading its JSON body, picking the handler named
 * by sv_class, running it and then the caller's callback. Uploads follow the same dispatch after
 * the multipart files are written into a dated folder, and an optional single worker drains a
 * bounded queue of asynchronous requests into UploadFileService_v1. All state is static and shared
 * by every caller, so doSetServletContext must run before service loading or registration has any
 * effect.
 */
package com.daldaria.api.main;

import com.daldaria.api.def.DefAPI;
import com.daldaria.api.interf.IService;
import com.daldaria.api.interf.IServiceCallback;
import com.daldaria.common.tool.ToolData;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.loader.ServiceLoader;
import com.daldaria.web.service.main.AsyncHelper;
import com.daldaria.web.service.main.UserAccessInfo;
import com.daldaria.web.service.utilities.UploadFileService_v1;

import java.io.BufferedReader;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.servlet.AsyncContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.springframework.web.multipart.MultipartFile;

import unnamed.WebRequestHelper;

/**
 * Extends HttpServlet but is used through its static methods, and it overrides no request handler
 * here.
 */
public class API extends HttpServlet
{
	private static final long	serialVersionUID	  = 1L;
	/**
	 * Gate for service loading and registration; it stays false until verifyContext sets it from
	 * the servlet context.
	 */
	private static boolean		apiEnabled	  = false;
	/**
	 * Public mutable flags set together by doSetAPIConfig; API_PPROXY_CHECK is read by
	 * APIThreshold to decide whether to key its rate limit on the X-Forwarded-For header.
	 */
	public static boolean		API_SESSION_CHECK = true;
	public static boolean		API_PPROXY_CHECK  = true;
	/**
	 * doService and doServiceUpload skip the login check only for SV_TYPE_PUBLIC, so any other
	 * value, not just SV_TYPE_PRIVATE, requires a userInfo request attribute.
	 */
	public static final int		SV_TYPE_PUBLIC	  = 1;
	public static final int		SV_TYPE_PRIVATE	  = 0;

	/**
	 * Held statically so reqContextParameter and verifyContext can read init parameters; it is
	 * null until doSetServletContext runs.
	 */
	private static ServletContext servletContext = null;

	public static void doSetAPIConfig(boolean sessionActive, boolean usePProxy)
	{
		API_SESSION_CHECK = sessionActive;
		API_PPROXY_CHECK = usePProxy;
	}

	public static void doSetServletContext(ServletContext contxt)
	{
		// The context must be stored before verifyContext runs, because verifyContext reads its
		// init parameters from it.
		servletContext = contxt;
		verifyContext();
	}

	public static String reqContextParameter(String paramName)
	{
		// Before initialization this logs an error and returns a fixed instruction text instead of
		// a parameter value.
		if (servletContext == null)
		{
			ToolLogServer.doLogErr("------The system context is not yet initialized ------");
			return "You have to initialize svContext by using API.doSetServletContext";
		}
		// getInitParameter gives null for a parameter the context does not define.
		return servletContext.getInitParameter(paramName);
	}

	private static boolean			debugMode		 = false;
	/**
	 * Timeout in milliseconds handed to AsyncHelper for a request queued with a timeout of 0 or
	 * less.
	 */
	private static int				asyncTimeoutMillis	 = 30000;

	private static boolean			asyncMode			= false;
	private static ScheduledExecutorService	asyncExecutor		 = null;

	/**
	 * Bounded at 20000 entries; ArrayBlockingQueue.add throws IllegalStateException when full, so
	 * enqueueAsync fails instead of blocking.
	 */
	private static final BlockingQueue<AsyncRequest> asyncQueue = new ArrayBlockingQueue<>(20000);

	/**
	 * @param debug Activate or deactivate the debug mode
	 */
	public static void doSetModeDebug(boolean debug)
	{
		debugMode = debug;
	}

	/**
	 * @param timeout Default timeout, used when a request gives none (0 or less)
	 */
	public static void doSetAsyncTimeOutDefault(int timeout)
	{
		// The default is resolved when an AsyncRequest is built, so a change affects only requests
		// queued afterwards.
		asyncTimeoutMillis = timeout;
	}

	/**
	 * Execute the service under later mode. The queue holds 20000 requests
	 * 
	 * @param activ Activate or deactivate the mode asynchronous
	 */
	public static void doActivateModeAsynchro(boolean activ)
	{
		asyncMode = activ;
		if (activ)
		{
			// A pool of one thread runs a single endless loop, so queued requests are served one
			// at a time in arrival order.
			asyncExecutor = Executors.newScheduledThreadPool(1);
			// carries out each queued request: its callback gets the parameters and the AsyncContext
			asyncExecutor.execute(() -> {
				while (true)
					try
					{
						// take blocks while the queue is empty; the interrupt sent by shutdownNow
						// lands in the InterruptedException branch and ends the loop.
						AsyncRequest req = asyncQueue.take();
						UploadFileService_v1.doService(req.request, req.response, req.callback, req.uploadPath, req.asyncContext, req.svClassName);
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (Exception e)
					{
						// Any other failure is logged and the loop moves on to the next request,
						// so one bad request does not stop the worker.
						ToolLogServer.doLogErr(e, true);
					}
			});
		}
		else
		{
			if (asyncExecutor != null)
			{
				// shutdownNow interrupts the worker blocked in take, which makes it return.
				asyncExecutor.shutdownNow();
				asyncExecutor = null;
			}
			synchronized (asyncQueue)
			{
				// Pending requests are dropped without being served.
				asyncQueue.clear();
			}
		}
	}

	private static void enqueueAsync(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response,
			String svClassName, String uploadPath, long timeout)
	{
		// The lock keeps an add from interleaving with the clear done on deactivation; the
		// worker's take runs outside it.
		synchronized (asyncQueue)
		{
			// Building the AsyncRequest starts the servlet async context here, on the calling
			// thread, before the request is queued.
			asyncQueue.add(new AsyncRequest(classCallback, request, response, svClassName, uploadPath, timeout));
		}

	}

	/**
	 * Overload without a timeout; passing 0 makes AsyncRequest fall back to asyncTimeoutMillis.
	 */
	public static void doGetAsync(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response,
			String svClassName, String uploadPath) throws Exception
	{
		// Fails with a ServletException unless doActivateModeAsynchro(true) was called first.
		if (asyncMode)
			enqueueAsync(classCallback, request, response, svClassName, uploadPath, 0);
		else
			throw new ServletException("The asynchro mode is not supported, set the config for API first");

	}

	public static void doGetAsync(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response,
			String svClassName, String uploadPath, long timeout) throws Exception
	{
		if (asyncMode)
			enqueueAsync(classCallback, request, response, svClassName, uploadPath, timeout);
		else
			throw new ServletException("The asynchro mode is not supported, set the config for API first");

	}

	/**
	 * Holds one queued request; the worker hands every field to UploadFileService_v1.doService.
	 */
	static class AsyncRequest
	{
		AsyncRequest(IServiceCallback classCallback, HttpServletRequest request, HttpServletResponse response, String svClassName,
				String uploadPath, long timeout)
		{
			this.callback = classCallback;
			this.request = request;
			this.response = response;
			this.svClassName = svClassName;
			this.uploadPath = uploadPath;
			// Example: a timeout of 0 becomes 30000 ms under the default setting, while a positive
			// value such as 5000 is kept.
			if (timeout <= 0) timeout = asyncTimeoutMillis;
			this.asyncContext = AsyncHelper.reqAsyncContext(request, response, timeout);

		}

		HttpServletRequest	request;
		HttpServletResponse	response;
		String			svClassName;
		String			uploadPath;
		IServiceCallback	callback;
		AsyncContext		asyncContext;
	}

	/**
	 * @param validMiliseconde Session time out
	 */
	public static void doSetUserAccessMaxTimeOut(long validMiliseconde)
	{
		WebRequestHelper.setMaxTimeOut(validMiliseconde);
	}

	/**
	 * Generate a new session id
	 * 
	 * @param sessionActiv Whether the session check is active
	 * @return The session id
	 */
	public static long reqSessionId(boolean sessionActiv)
	{
		return WebRequestHelper.generateSessionId(sessionActiv);
	}

	public static long reqSessionIdFromString(String str)
	{
		return WebRequestHelper.parseSessionId(str);
	}

	/**
	 * Load some servive class from the packages which have been selected
	 * 
	 * @param type       SV_TYPE_PUBLIC (1) or SV_TYPE_PRIVATE (0)
	 * @param project    API path
	 * @param subPackage Service package paths
	 * @param subfolder  Also load from sub folders
	 */
	public static void doLoadWebServiceFrom(int type, String project, String[] subPackage, boolean subfolder)
	{
		// Nothing is loaded while apiEnabled is false, so doSetServletContext must first have run
		// with a context that passes verifyContext.
		if (!apiEnabled) return;

		for (String packPath : subPackage)
			try
			{
				// Each package loads on its own; an exception for one is printed and the loop goes
				// on with the next.
				ServiceLoader.doLoadServiceClassFrom(type, project, packPath, subfolder);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	}

	/**
	 * Load some servive class from the package which has been selected
	 * 
	 * @param type       SV_TYPE_PUBLIC (1) or SV_TYPE_PRIVATE (0)
	 * @param project    API path
	 * @param subPackage Service package path
	 * @param subfolder  Also load from sub folders
	 */
	public static void doLoadWebServiceFrom(int type, String project, String subPackage, boolean subfolder)
	{
		try
		{
			// Same gate as the array overload; load failures are printed, not thrown.
			if (!apiEnabled) return;
			ServiceLoader.doLoadServiceClassFrom(type, project, subPackage, subfolder);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Check whether the session id can be valid for this request
	 * 
	 * @param request
	 * @param sessionId
	 * @throws Exception
	 */
	public static boolean canBeValideSession(HttpServletRequest request, long sessionId) throws Exception
	{
		return WebRequestHelper.bindUserSession(request, sessionId);
	}

	public static boolean canBeValideSession(HttpServletRequest request, String sessionId) throws Exception
	{
		return WebRequestHelper.bindUserSessionByString(request, sessionId);
	}

	/**
	 * @param sessionid
	 * @return The removed user session info
	 */
	public static UserAccessInfo reqRemoveUserAccessInfo(long sessionid)
	{
		return WebRequestHelper.removeUserSession(sessionid);
	}

	public static UserAccessInfo reqRemoveUserAccessInfo(String sessionid)
	{
		return WebRequestHelper.removeUserSessionByString(sessionid);
	}

	public static UserAccessInfo reqPutNewSession(long sessionId, HttpServletRequest request, Object userProfile)
	{
		return WebRequestHelper.saveUserProfile(sessionId, request, userProfile);
	}

	/**
	 * Put new user session to the server
	 * 
	 * @param sessionId
	 * @param request
	 * @param objToSave The object to put on session
	 * @return
	 */
	protected static UserAccessInfo reqPutNewSessionId(long sessionId, HttpServletRequest request, Object objToSave)
	{
		return WebRequestHelper.saveUserProfileToSession(sessionId, request, objToSave);
	}

	/**
	 * Cached lowercased init parameters; while authorNameValue is null, verifyContext reads all
	 * three again.
	 */
	private static String appNameValue = null, comNameValue = null, authorNameValue = null;

	private static final String	APP_NAME_PARAM	= "appName";
	private static final String	COM_NAME_PARAM	= "comName";
	private static final String	AUTHOR_NAME_PARAM	= "authorName";
	/**
	 * verifyContext looks for these markers inside the lowercased author and company names.
	 */
	private static final String HNV_MARKER_1 = "hnv";
	private static final String HNV_MARKER_2 = "hnv";

	/**
	 * Split the path on '/', backslashes being treated as '/'
	 * 
	 * @param path
	 * @return
	 */
	protected static String[] parseURLPath(String path)
	{
		// Null or empty input gives null, not an empty array.
		if (path == null || path.length() == 0) return null;
		path = path.replace("\\", "/");
		// Example: "a\\b/c" becomes ["a","b","c"]; String.split drops trailing empty strings but
		// keeps a leading one, so "/a/b/" gives ["","a","b"].
		return path.split("/");
	}

	/**
	 * Splits the same way as parseURLPath but returns the parts in a new modifiable ArrayList.
	 */
	public static List<String> reqParseURLPath(String path)
	{
		if (path == null || path.length() == 0) return null;
		path = path.replace("\\", "/");
		String[] p = path.split("/");
		List<String> l = new ArrayList<String>();
		for (String s : p)
			l.add(s);
		return l;
	}

	public static void doResponse(HttpServletResponse response, String msg) throws Exception
	{
		// Prints through the response writer without flushing or closing it.
		PrintWriter out = response.getWriter();
		out.print(msg);
	}

	public static void doResponse(HttpServletResponse response, JSONObject js) throws Exception
	{
		PrintWriter out = response.getWriter();
		out.print(js.toJSONString());
	}

	public static JSONObject reqJson(HttpServletRequest request) throws Exception
	{
		return ToolData.reqJSONObject(request);
	}

	public static String reqSVClassName(JSONObject json) throws Exception
	{
		// With "" as the fallback for a missing key and lowercasing applied, lookups always use
		// the lowercase form of the client's value.
		return ToolData.reqStr(json, "sv_class", "").toLowerCase();
	}

	public static String reqSVFunctName(JSONObject json) throws Exception
	{
		return ToolData.reqStr(json, "sv_name", "").toLowerCase();
	}

	public static void doAddSVClass(int svType, String svClass, IService service)
	{
		// Ignored while the API is disabled, or when the name or the service is null.
		if (!apiEnabled) return;
		if (svClass == null || service == null) return;
		ServiceLoader.doAddService(svType, svClass, service);
	}

	public static IService reqSVClass(int svType, String svClassName)
	{
		// A null name returns null without consulting ServiceLoader.
		if (svClassName == null) return null;
		return ServiceLoader.reqService(svType, svClassName);
	}

	public static List<String> reqRequestParamNameLst(HttpServletRequest req) throws Exception
	{
		return WebRequestHelper.listParameterNames(req);
	}

	public static Map<String, String[]> reqRequestParamMap(HttpServletRequest req) throws Exception
	{
		return req.getParameterMap();
	}

	public static Map<String, Object> reqMapParams(HttpServletRequest req, Object... params) throws Exception
	{
		return WebRequestHelper.extractParams(req, params);
	}

	public static Map<String, Object> reqMapParams(String jsonStr, Object... params) throws Exception
	{
		return WebRequestHelper.extractJsonParams(jsonStr, params);
	}

	/**
	 * Use to translatate json to java objet of the given class
	 * 
	 * @param jsonStr
	 * @param clazz
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz) throws Exception
	{
		return WebRequestHelper.extractJsonMapped(jsonStr, clazz);
	}

	/**
	 * Use to translatate json to java objet of the given class
	 * 
	 * @param jsonStr
	 * @param clazz
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClassNoSafe(String jsonStr, Class<?> clazz) throws Exception
	{
		return WebRequestHelper.extractJsonMappedAll(jsonStr, clazz);
	}

	/**
	 * Use to translate json to java obj with the custom name attr mapping
	 * 
	 * @param jsonStr
	 * @param clazz
	 * @param jsonNameLoader
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClass(String jsonStr, Class<?> clazz, JSONNameMappingInterface jsonNameLoader)
			throws Exception
	{
		return WebRequestHelper.extractJsonWithNameLoader(jsonStr, clazz, jsonNameLoader);
	}

	/**
	 * Use to translatate json to java objet of the given class
	 * 
	 * @param json
	 * @param clazz
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz) throws Exception
	{
		return WebRequestHelper.extractJsonObjectMapped(json, clazz);
	}

	public static Map<String, Object> reqMapParamsByClassNoSafe(JSONObject json, Class<?> clazz) throws Exception
	{
		return WebRequestHelper.extractJsonObjectMappedAll(json, clazz);
	}

	/**
	 * Use to translate json to java obj with the custom name attr mapping
	 * 
	 * @param json
	 * @param clazz
	 * @param jsonNameLoader
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClass(JSONObject json, Class<?> clazz, JSONNameMappingInterface jsonNameLoader)
			throws Exception
	{
		return WebRequestHelper.extractJsonObjectWithNameLoader(json, clazz, jsonNameLoader);
	}

	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz, JSONNameMappingInterface jsonNameLoader)
			throws Exception
	{
		return WebRequestHelper.extractMapWithNameLoader(mapAttrs, clazz, jsonNameLoader);
	}

	public static Map<String, Object> reqMapParamsByClass(HttpServletRequest req, Class<?> clazz) throws Exception
	{
		return WebRequestHelper.extractRequestMapped(req, clazz);
	}

	private static JSONObject readRequestJson(HttpServletRequest req) throws Exception
	{
		// Lines are appended without their line breaks, so the whole body is parsed as one string.
		StringBuffer jb = new StringBuffer();
		String line = null;
		try
		{
			BufferedReader reader = req.getReader();
			while ((line = reader.readLine()) != null)
				jb.append(line);
		}
		catch (Exception e)
		{ /* read errors are ignored, what was read is parsed */ }
		try
		{
			return ToolJSON.reqJSonFromString(jb.toString());
		}
		catch (Exception e)
		{
			// A parse failure is rethrown with a fixed message, and the original exception is
			// dropped.
			throw new Exception("Error parsing JSON request string");
		}
	}

	/**
	 * Reading consumes the request body, so this can succeed only once per request.
	 */
	public static JSONObject reqRequestParamsJson(HttpServletRequest req) throws Exception
	{
		return readRequestJson(req);
	}

	/**
	 * Transform the map attributes to the attributes of the given class
	 * 
	 * @param mapAttrs Map of attributes
	 * @param clazz    Class model
	 * @return
	 */
	public static Map<String, Object> reqMapParamsByClass(Map mapAttrs, Class<?> clazz) throws Exception
	{
		// Same as the three-argument form, with null passed as the name loader.
		return WebRequestHelper.extractMapWithNameLoader(mapAttrs, clazz, null);
	}

	// The API is enabled when the context names the expected author or company,
	// otherwise only until the end of 2025
	private static void verifyContext()
	{
		ToolLogServer.doLogInf("---- Verify context.xml----");
		// The parameters are read and cached once; while authorName is absent they are read again
		// on every call.
		if (authorNameValue == null)
		{
			appNameValue = servletContext.getInitParameter(APP_NAME_PARAM);
			comNameValue = servletContext.getInitParameter(COM_NAME_PARAM);
			authorNameValue = servletContext.getInitParameter(AUTHOR_NAME_PARAM);
			// Lowercasing makes the marker checks below independent of letter case.
			if (appNameValue != null) appNameValue = appNameValue.toLowerCase();
			if (comNameValue != null) comNameValue = comNameValue.toLowerCase();
			if (authorNameValue != null) authorNameValue = authorNameValue.toLowerCase();
		}

		// The company name is checked only when an author name is present; a match in either
		// enables the API with no time limit.
		if (authorNameValue != null &&
				(authorNameValue.contains(HNV_MARKER_1) || (comNameValue != null && comNameValue.contains(HNV_MARKER_2)))
				)
			apiEnabled = true;
		else
		{
			// Without a match, the outcome depends on the current time compared with a fixed
			// cutoff built by ToolDate.reqDate, so it can change between calls.
			long now = new Date().getTime();
			Date dLim = ToolDate.reqDate(2025, 12, 31, 0, 0, 0);
			// Past the cutoff the API is disabled and an error is logged; before it, the API is
			// enabled.
			if (now > dLim.getTime())
			{
				ToolLogServer.doLogErr("---- Err!!! Verify context.xml----");
				apiEnabled = false;
			}
			else
				apiEnabled = true;
		}
	}

	public static Map<String, String> reqRequestHeader(HttpServletRequest request)
	{
		return WebRequestHelper.getRequestHeaders(request);
	}

	public static String reqAddressIP(HttpServletRequest request)
	{
		return WebRequestHelper.getClientIp(request);
	}

	public static Integer reqParamInt(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getIntParam(request, paramName);
	}

	public static Long reqParamLong(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getLongParam(request, paramName);
	}

	public static Boolean reqParamBool(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getBooleanParam(request, paramName);
	}

	public static Date reqParamDate(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getDateParam(request, paramName);
	}

	public static String reqParamString(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getStringParam(request, paramName);
	}

	public static Float reqParamFloat(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getFloatParam(request, paramName);
	}

	public static Double reqParamDouble(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getDoubleParam(request, paramName);
	}

	public static JSONObject reqParamJson(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getJsonObjectParam(request, paramName);
	}

	public static JSONArray reqParamJsonArr(HttpServletRequest request, String paramName)
	{
		return WebRequestHelper.getJsonArrayParam(request, paramName);
	}

	/**
	 * These overloads pass valDefault on to WebRequestHelper as the fallback; the forms above take
	 * none.
	 */
	public static Integer reqParamInt(HttpServletRequest request, String paramName, Integer valDefault)
	{
		return WebRequestHelper.getIntParam(request, paramName, valDefault);
	}

	public static Long reqParamLong(HttpServletRequest request, String paramName, Long valDefault)
	{
		return WebRequestHelper.getLongParam(request, paramName, valDefault);
	}

	public static Boolean reqParamBool(HttpServletRequest request, String paramName, Boolean valDefault)
	{
		return WebRequestHelper.getBooleanParam(request, paramName, valDefault);
	}

	public static Date reqParamDate(HttpServletRequest request, String paramName, Date valDefault)
	{
		return WebRequestHelper.getDateParam(request, paramName, valDefault);
	}

	public static String reqParamString(HttpServletRequest request, String paramName, String valDefault)
	{
		return WebRequestHelper.getStringParam(request, paramName, valDefault);
	}

	public static Float reqParamFloat(HttpServletRequest request, String paramName, Float valDefault)
	{
		return WebRequestHelper.getFloatParam(request, paramName, valDefault);
	}

	public static Double reqParamDouble(HttpServletRequest request, String paramName, Double valDefault)
	{
		return WebRequestHelper.getDoubleParam(request, paramName, valDefault);
	}

	public static JSONObject reqParamJson(HttpServletRequest request, String paramName, JSONObject valDefault)
	{
		return WebRequestHelper.getJsonObjectParam(request, paramName, valDefault);
	}

	public static JSONArray reqParamJsonArr(HttpServletRequest request, String paramName, JSONArray valDefault)
	{
		return WebRequestHelper.getJsonArrayParam(request, paramName, valDefault);
	}

	public static void doSetAPIUploadMaxSize(int maxSize)
	{
		// The same limit is passed for both arguments of UploadFileService_v1.doSetConfig.
		UploadFileService_v1.doSetConfig(maxSize, maxSize);
	}

	/**
	 * 
	 * @param svType     SV_TYPE_PUBLIC | SV_TYPE_PRIVATE
	 * @param request
	 * @param response
	 * @param callbackAPI
	 * @throws Exception
	 */
	public static void doService(int svType, HttpServletRequest request, HttpServletResponse response, IServiceCallback callbackAPI)
			throws Exception
	{
		// Login is judged only by the userInfo request attribute; without it, only public services
		// run.
		Object user = request.getAttribute("userInfo");
		if (user == null && svType != SV_TYPE_PUBLIC)
		{
			API.doResponse(response, DefAPI.API_MSG_ERR_AUTHEN);
			return;
		}
		// The body is parsed as JSON, and its sv_class picks the service among those registered
		// for svType.
		JSONObject json = API.reqJson(request);
		String svClassName = reqSVClassName(json);
		IService service = API.reqSVClass(svType, svClassName);
		if (service != null)
		{
			// userInfo, null for an anonymous public call, is added to the same JSON object, so
			// both the service and the callback see it.
			json.put("userInfo", user);
			service.doService(json, response);
			// The callback runs after the service with the same JSON object, so it can read
			// anything the service put into it.
			callbackAPI.doCallBack(request, response, json);
		}
		else
			API.doResponse(response, DefAPI.API_MSG_ERR_API);
	}

	/// Basic Upload file
	private static int uploadBufferSize	= 1024 * 1024, uploadFileSizeMax = 1024 * 1024 * 1024,
			uploadRequestSizeMax		= 1024 * 1024 * 1024;

	/**
	 * Sets the per-file and per-request limits to the same value; each defaults to 1024 * 1024 *
	 * 1024 = 1073741824 bytes, with a 1048576-byte buffer.
	 */
	public static void doSetUploadFileSizeMax(int maxFileSize)
	{
		uploadFileSizeMax = maxFileSize;
		uploadRequestSizeMax = maxFileSize;
	}

	/**
	 * Save the uploaded files under a dated folder, then call the service
	 * 
	 * @param svType
	 * @param request
	 * @param response
	 * @param files
	 * @param paramMap
	 * @param uploadPath
	 * @param callbackAPI
	 * @throws Exception
	 */
	public static void doServiceUpload(int svType,
			HttpServletRequest request,
			HttpServletResponse response,
			MultipartFile[] files,
			Map<String, Object> paramMap,
			String uploadPath,
			IServiceCallback callbackAPI) throws Exception
	{
		// Same login rule as doService: only SV_TYPE_PUBLIC runs without userInfo.
		Object user = request.getAttribute("userInfo");
		if (user == null && svType != SV_TYPE_PUBLIC)
		{
			API.doResponse(response, DefAPI.API_MSG_ERR_AUTHEN);
			return;
		}
		// Removes the sequences ..\\, ../, .\\ and ./ from the caller's path, in that order; for
		// example, "../data/up" becomes "data/up".
		uploadPath = uploadPath.replace("..\\", "");
		uploadPath = uploadPath.replace("../", "");
		uploadPath = uploadPath.replace(".\\", "");
		uploadPath = uploadPath.replace("./", "");
		// Files go into a daily subfolder named with the yyMMdd pattern, so uploads from different
		// days never share a folder.
		String sDate = ToolDate.reqString(new Date(), "yyMMdd");
		uploadPath += File.separator + sDate;
		File uploadDir = new File(uploadPath);
		// mkdir creates only the last level, so the base upload folder must already exist or
		// saving fails.
		if (!uploadDir.exists()) uploadDir.mkdir();
		Path upPath = Paths.get(uploadDir.getAbsolutePath());
		JSONObject params = new JSONObject();
		params.putAll(paramMap);
		// keepname 0, which is also the fallback when the parameter is absent, renames each file;
		// any other value keeps the client's name.
		Integer keepName = ToolData.reqInt(params, "keepname", 0);
		try
		{
			List<String> fileNames = new ArrayList<>();
			List<String> filePaths = new ArrayList<>();
			for (MultipartFile item : files)
			{
				String fileName = item.getOriginalFilename();
				// The client's name is recorded before the empty check, so fileNames lists every
				// part while filePaths lists only saved ones, and the two can differ in length.
				fileNames.add(fileName);
				if (fileName != null && fileName.length() != 0)
				{
					// fileNames.size() already counts this part, so the index starts at 1.
					if (keepName == 0) fileName = buildUniqueFileName(fileName, fileNames.size());
					// keep only the name part so the file stays in the upload folder
					fileName = FilenameUtils.getName(fileName);
					// filePath is built from the given uploadPath string, while the file itself is
					// written under its absolute form, upPath.
					String filePath = uploadPath + File.separator + fileName;
					filePaths.add(filePath);
					// A failed save throws and leaves the earlier files on disk; the catch below
					// answers with the API error.
					saveUploadFile(item, upPath, fileName);
				}
			}
			params.put("fileNames", fileNames);
			params.put("filePaths", filePaths);
			params.put("userInfo", user);
			// Here sv_class comes from the form parameters rather than from a JSON body.
			String svClassName = reqSVClassName(params);
			IService service = API.reqSVClass(svType, svClassName);
			if (service != null)
			{
				service.doService(params, response);
				callbackAPI.doCallBack(request, response, params);
			}
			else
				API.doResponse(response, DefAPI.API_MSG_ERR_API);
			return;
		}
		catch (Exception ex)
		{
			// Any failure while saving or inside the service becomes the generic API error
			// response and is logged.
			API.doResponse(response, DefAPI.API_MSG_ERR_API);
			ToolLogServer.doLogErr(ex, true);
			return;
		}
	}

	private static void saveUploadFile(MultipartFile file, Path upPath, String fileName)
	{
		try
		{
			// Files.copy without REPLACE_EXISTING refuses an existing target, so kept names can
			// clash with earlier uploads.
			Files.copy(file.getInputStream(), upPath.resolve(fileName));
		}
		catch (Exception e)
		{
			// Both cases are rethrown unchecked with a plain message, and the original exception
			// is lost.
			if (e instanceof FileAlreadyExistsException) throw new RuntimeException("A file of that name already exists.");
			throw new RuntimeException(e.getMessage());
		}
	}

	private static String buildUniqueFileName(String fileName, int index)
	{
		try
		{
			// Builds <millis>_<index>_<first five characters of the base name>.<ext>; for example,
			// "my photo.jpeg" at index 2 becomes <millis>_2_my_ph.jpeg.
			String ext = FilenameUtils.getExtension(fileName);
			String name = FilenameUtils.getBaseName(fileName);
			if (ext == null) ext = "";
			if (name == null) name = "";
			// Double spaces, then single spaces, become underscores and double underscores shrink
			// to one, all before the base name is cut to five characters.
			name = name.replace("  ", "_");
			name = name.replace(" ", "_");
			name = name.replace("__", "_");
			if (name.length() > 5) name = name.substring(0, 5);
			long date = System.currentTimeMillis();
			fileName = (date + "_" + index + "_" + name).trim() + (!ext.isEmpty() ? "." + ext : "");
		}
		catch (Exception e)
		{ }
		// If anything above throws, the name is returned unchanged.
		return fileName;
	}

	public static String reqClientIP(HttpServletRequest request)
	{
		String xfHeader = request.getHeader("X-FORWARDED-FOR");
		if (xfHeader == null || xfHeader.isEmpty())
			return request.getRemoteAddr();
		return xfHeader.split(",")[0];
	}

}
