/*
 * Checks how API routes a POSTed JSON body to a service by its sv_class value, and how services
 * are loaded from class files. TestAPI is the servlet glue: each of its two mappings passes its
 * svType init parameter to API.doService, and the callback appends the sv_class it saw, so one
 * response shows both the service output and the callback. The loader test copies compiled test
 * classes into a temporary folder, loads them through ServiceLoader, ClassServiceLoader and
 * JavaClassLoader, checks which class loader defined them, then calls the loaded service over
 * HTTP.
 */
package com.daldaria.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldaria.api.def.DefAPI;
import com.daldaria.api.interf.IService;
import com.daldaria.api.interf.IServiceClass;
import com.daldaria.api.main.API;
import com.daldaria.data.json.JSONObject;
import com.daldaria.example.service.EchoService;
import com.daldaria.web.service.loader.ClassServiceLoader;
import com.daldaria.web.service.loader.ServiceLoader;
import com.daldaria.web.service.loader.tool.JavaClassLoader;
import com.daldaria.web.service.loader.tool.ServiceClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.WebRequestHelper;

public class APIServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The way an application's servlet joins the API: each POST handed to API.doService. */
	public static class TestAPI extends API {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
			try {
				// svType is set per mapping in startAPI; a missing or non-numeric value makes
				// parseInt throw, which is wrapped below.
				int type = Integer.parseInt(getInitParameter("svType"));
				// The callback's first parameter is the parsed request JSON, so "|callback:" is
				// followed by the sv_class exactly as the client sent it.
				API.doService(type, req, resp, (rq, rs, params) -> rs.getWriter().print("|callback:" + ((JSONObject) params[0]).get("sv_class")));
			} catch (Exception e) {
				// doPost declares no checked exceptions here, so any failure is rethrown unchecked
				// and becomes a server error.
				throw new RuntimeException(e);
			}
		}
	}

	public static class PingService implements IService {
		public static final String SV_CLASS = "Ping";

		@Override
		public void doService(JSONObject jsIn, HttpServletResponse response) throws Exception {
			response.getWriter().print("pong");
		}
	}

	/** A service class that registers itself when ClassServiceLoader makes it. */
	public static class SelfRegistering implements IServiceClass {
		public SelfRegistering() {
			// Registration happens in the constructor, so the class can be found by reqService
			// only after ClassServiceLoader has instantiated it.
			WebRequestHelper.registerServiceClass("selfreg", this);
		}

		@Override
		public void doService(HttpServletRequest request, HttpServletResponse response, String sessId, Object... params) {
		}
	}

	private String startAPI(JettyHarness jetty) throws Exception {
		// One servlet class serves both paths; only the service type differs, public on /api and
		// private on /private.
		jetty.context.addServlet(TestAPI.class, "/api").setInitParameter("svType", "" + API.SV_TYPE_PUBLIC);
		jetty.context.addServlet(TestAPI.class, "/private").setInitParameter("svType", "" + API.SV_TYPE_PRIVATE);
		return jetty.start();
	}

	@Test
	public void dispatchesByServiceClass() throws Exception {
		// Echo is registered under both types, so the private call's failure below comes from
		// authentication and not from a missing service.
		WebRequestHelper.registerService(ServiceLoader.TYPE_PUBLIC, "echo", new EchoService());
		WebRequestHelper.registerService(ServiceLoader.TYPE_PRIVATE, "echo", new EchoService());
		try (JettyHarness jetty = new JettyHarness()) {
			String url = startAPI(jetty);
			String res = JettyHarness.post(url + "/api", "{\"sv_class\":\"Echo\",\"v\":7}");
			assertTrue(res, res.endsWith("|callback:Echo"));
			// The body is Echo's JSON followed by "|callback:Echo", so it is cut at the first '|'
			// before parsing.
			JSONObject echoed = com.daldaria.common.tool.ToolJSON.reqJSonObjectFromString(res.substring(0, res.indexOf('|')));
			// JSON integers are parsed as Long, hence 7L.
			assertEquals(7L, echoed.get("v"));

			assertEquals(DefAPI.API_MSG_ERR_API, JettyHarness.post(url + "/api", "{\"sv_class\":\"nothere\"}"));
			assertEquals(DefAPI.API_MSG_ERR_AUTHEN, JettyHarness.post(url + "/private", "{\"sv_class\":\"echo\"}"));
		}
	}

	@Test
	public void loadsServiceClassesFromFolder() throws Exception {
		// Maven's compiled test output, resolved from the working folder, supplies the class files
		// to copy.
		Path classes = Paths.get("target/test-classes");
		// the service, a class that is no service, and a file that is no class
		for (String name : new String[] { "com/daldaria/example/service/EchoService.class", "com/daldaria/web/JettyHarness$Body.class" }) {
			File f = new File(tmp.getRoot(), name);
			f.getParentFile().mkdirs();
			Files.copy(classes.resolve(name), f.toPath());
		}
		Files.write(new File(tmp.getRoot(), "com/daldaria/notes.txt").toPath(), "not a class".getBytes());

		ServiceLoader.doLoadServiceClassFrom(ServiceLoader.TYPE_PUBLIC, tmp.getRoot().getAbsolutePath(), "com.daldaria", true);
		IService loaded = API.reqSVClass(API.SV_TYPE_PUBLIC, "echo");
		// A ServiceClassLoader, not the test's own loader, defined the class, which proves it came
		// from the copied file.
		assertTrue(loaded.getClass().getClassLoader() instanceof ServiceClassLoader);

		String name = "com/daldaria/web/APIServiceTest$PingService.class";
		try (InputStream in = new FileInputStream(classes.resolve(name).toFile())) {
			// Loads a single class from a stream, using the resource path as its name.
			ServiceLoader.doLoadService(ServiceLoader.TYPE_PRIVATE, in, name);
		}
		assertTrue(ServiceLoader.reqService(ServiceLoader.TYPE_PRIVATE, "ping").getClass().getClassLoader() instanceof ServiceClassLoader);
		JavaClassLoader own = new JavaClassLoader();
		own.doLoad("com.daldaria.web.APIServiceTest$PingService");
		// loadClass returns the class this loader defined itself through doLoad.
		assertSame(own, own.loadClass("com.daldaria.web.APIServiceTest$PingService").getClassLoader());

		File classDir = new File(tmp.getRoot(), "cls/com/daldaria/web");
		classDir.mkdirs();
		Files.copy(classes.resolve("com/daldaria/web/APIServiceTest$SelfRegistering.class"), new File(classDir, "APIServiceTest$SelfRegistering.class").toPath());
		// "cls" is the root that package paths are resolved from, so the copied file matches
		// com.daldaria.web.
		ClassServiceLoader.doLoadAllClassFrom(new File(tmp.getRoot(), "cls").getPath(), "com.daldaria.web");
		assertTrue(ClassServiceLoader.reqService("selfreg").getClass().getClassLoader() instanceof ServiceClassLoader);

		try (JettyHarness jetty = new JettyHarness()) {
			String url = startAPI(jetty);
			String res = JettyHarness.post(url + "/api", "{\"sv_class\":\"echo\",\"v\":1}");
			// A leading '{' shows the folder-loaded Echo answered with JSON before the callback
			// text.
			assertTrue(res, res.startsWith("{") && res.endsWith("|callback:echo"));
		}
	}
}
