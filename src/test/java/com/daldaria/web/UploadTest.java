/*
 * Checks the upload paths. API.doServiceUpload saves multipart files under a folder named by the
 * day's date and gives the file names and paths to a registered service. UploadFileService_v1 and
 * UploadFileService parse the multipart body themselves and give the fields, files and extra
 * parameters to a callback. Each test mounts an async-capable BodyServlet at /up and builds its
 * requests with JettyHarness.postMultipart; the last test shows that a request queued through
 * API.doGetAsync is answered only while async mode is on.
 */
package com.daldaria.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldaria.api.def.DefAPI;
import com.daldaria.api.main.API;
import com.daldaria.common.tool.ToolDate;
import com.daldaria.data.json.JSONObject;
import com.daldaria.web.service.loader.ServiceLoader;
import com.daldaria.web.service.main.CallbackInterface;
import com.daldaria.web.service.utilities.UploadFileService;
import com.daldaria.web.service.utilities.UploadFileService_v1;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.AsyncContext;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

public class UploadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A is plain text; B holds 0 and 255 to show binary bytes are saved unchanged; TEXT is
	 * non-ASCII to show fields are decoded as UTF-8.
	 */
	private static final byte[] A = "first file".getBytes(StandardCharsets.UTF_8);
	private static final byte[] B = { 0, 1, 2, (byte) 255 };
	private static final String TEXT = "Ünïcödé 日本";

	private String start(JettyHarness jetty, JettyHarness.Body body) throws Exception {
		JettyHarness.body = body;
		// Async support lets doGetAsync start an AsyncContext on this servlet.
		jetty.context.addServlet(JettyHarness.BodyServlet.class, "/up").setAsyncSupported(true);
		return jetty.start() + "/up";
	}

	@Test
	public void serviceUploadSavesFilesUnderDatedFolder() throws Exception {
		AtomicReference<JSONObject> seen = new AtomicReference<>();
		// The service only records the JSON it receives, so the test can inspect what
		// doServiceUpload passed on.
		ServiceLoader.doAddService(ServiceLoader.TYPE_PUBLIC, "upsvc", (js, resp) -> seen.set(js));
		String upload = tmp.getRoot().getAbsolutePath();
		// Held in a reference so the relative-folder case can change the servlet's target folder
		// without starting a new server.
		AtomicReference<String> uploadPath = new AtomicReference<>(upload);
		try (JettyHarness jetty = new JettyHarness()) {
			String url = start(jetty, (req, resp) -> {
				// Spring's resolver parses the body, and only the first value of each field is
				// kept in params.
				MultipartHttpServletRequest mreq = new CommonsMultipartResolver().resolveMultipart(req);
				Map<String, Object> params = new HashMap<>();
				mreq.getParameterMap().forEach((k, v) -> params.put(k, v[0]));
				API.doServiceUpload(API.SV_TYPE_PUBLIC, mreq, resp, mreq.getFiles("file").toArray(new MultipartFile[0]), params, uploadPath.get(),
						(rq, rs, p) -> rs.getWriter().print("callback"));
			});
			// With keepname 0 the assertions expect saved names that differ from the originals,
			// while fileNames keep the client's names.
			assertEquals("callback", JettyHarness.postMultipart(url, "sv_class", null, "UpSvc".getBytes(), "keepname", null, "0".getBytes(),
					"file", "a.txt", A, "file", "b.bin", B));
			JSONObject js = seen.get();
			assertEquals("[a.txt, b.bin]", js.get("fileNames").toString());
			List<String> paths = (List<String>) js.get("filePaths");
			// The saving folder is the upload root plus today's date as yyMMdd, for example
			// 240301.
			String dated = upload + File.separator + ToolDate.reqString(new Date(), "yyMMdd");
			for (int i = 0; i < 2; i++) {
				File f = new File(paths.get(i));
				assertEquals(dated, f.getParent());
				assertFalse(f.getName().equals(i == 0 ? "a.txt" : "b.bin"));
				assertArrayEquals(i == 0 ? A : B, Files.readAllBytes(f.toPath()));
			}

			// names alike in their first five letters, saved in the same call
			seen.set(null);
			assertEquals("callback", JettyHarness.postMultipart(url, "sv_class", null, "UpSvc".getBytes(), "keepname", null, "0".getBytes(),
					"file", "IMG_0001.jpg", new byte[] { 1 }, "file", "IMG_0002.jpg", new byte[] { 2 },
					"file", "IMG_0003.jpg", new byte[] { 3 }, "file", "IMG_0004.jpg", new byte[] { 4 }));
			paths = (List<String>) seen.get().get("filePaths");
			for (int i = 0; i < 4; i++) {
				assertEquals(dated, new File(paths.get(i)).getParent());
				assertArrayEquals(new byte[] { (byte) (i + 1) }, Files.readAllBytes(Paths.get(paths.get(i))));
			}
			// Six files, two from the first call and four from this one, share the dated folder,
			// so none overwrote another.
			assertEquals(6, new File(dated).list().length);
			// An unknown sv_class gets the API error message and no service call.
			assertEquals(DefAPI.API_MSG_ERR_API, JettyHarness.postMultipart(url, "sv_class", null, "nothere".getBytes(), "file", "c.txt", A));

			// a folder given as "./..." stays under the working folder
			File rel = new File("target/upload-rel");
			rel.mkdirs();
			uploadPath.set("./target/upload-rel");
			try {
				// No keepname field is sent here.
				assertEquals("callback", JettyHarness.postMultipart(url, "sv_class", null, "UpSvc".getBytes(), "file", "c.txt", A));
				File saved = new File(((List<String>) seen.get().get("filePaths")).get(0));
				assertEquals(new File(rel, ToolDate.reqString(new Date(), "yyMMdd")), saved.getParentFile());
				assertArrayEquals(A, Files.readAllBytes(saved.toPath()));
			} finally {
				// Deleted in finally because this folder lies under target, outside the
				// TemporaryFolder.
				FileUtils.deleteDirectory(rel);
			}
		}
	}

	@Test
	public void uploadServiceHandsFieldsFilesAndExtrasToCallback() throws Exception {
		AtomicReference<Map<String, Object>> seen = new AtomicReference<>();
		String upload = tmp.getRoot().getAbsolutePath();
		// A 1000-byte limit makes the 5000-byte file below too large; the finally block sets 200
		// MiB (209,715,200 bytes) again so later tests are not limited.
		API.doSetAPIUploadMaxSize(1000);
		try (JettyHarness jetty = new JettyHarness()) {
			String url = start(jetty, (req, resp) -> {
				try {
					// The assertions show the trailing "cls", "name" and "k=v" coming back as
					// sv_class, sv_name and k in the callback's map.
					UploadFileService_v1.doService(req, resp, (com.daldaria.api.interf.IServiceCallback) (rq, rs, p) -> seen.set((Map<String, Object>) p[0]),
							upload, null, "cls", "name", "k=v");
				} catch (Exception e) {
					// Any exception becomes "failed", the answer the oversize case expects.
					resp.getWriter().print("failed");
				}
			});
			// two files of the same name in one call
			JettyHarness.postMultipart(url, "note", null, TEXT.getBytes(StandardCharsets.UTF_8), "file", "a.txt", A, "file", "a.txt", B);
			Map<String, Object> tab = seen.get();
			assertEquals(TEXT, tab.get("note"));
			assertEquals("[a.txt, a.txt]", tab.get("fileNameOrigins").toString());
			assertEquals("cls", tab.get("sv_class"));
			assertEquals("name", tab.get("sv_name"));
			assertEquals("v", tab.get("k"));
			List<String> paths = (List<String>) tab.get("filePaths");
			assertArrayEquals(A, Files.readAllBytes(Paths.get(paths.get(0))));
			assertArrayEquals(B, Files.readAllBytes(Paths.get(paths.get(1))));
			// Saved names end in "_" plus the original name, so the two a.txt files get different
			// paths.
			assertTrue(((List<String>) tab.get("fileNames")).get(0).endsWith("_a.txt"));

			// past the size set for the API: no callback, and the caller is told
			seen.set(null);
			assertEquals("failed", JettyHarness.postMultipart(url, "file", "big.bin", new byte[5000]));
			assertNull(seen.get());
		} finally {
			API.doSetAPIUploadMaxSize(1024 * 1024 * 200);
		}
	}

	@Test
	public void notMultipartReachesNoCallback() throws Exception {
		AtomicReference<Object> seen = new AtomicReference<>();
		try (JettyHarness jetty = new JettyHarness()) {
			String url = start(jetty, (req, resp) -> {
				try {
					// The JSON request below is not multipart, so the exception message is sent
					// back and the callback never runs.
					UploadFileService_v1.doService(req, resp, (com.daldaria.api.interf.IServiceCallback) (rq, rs, p) -> seen.set(p), tmp.getRoot().getPath());
				} catch (Exception e) {
					resp.getWriter().print(e.getMessage());
				}
			});
			assertEquals("Content type is not multipart/form-data", JettyHarness.post(url, "{}"));
			assertNull(seen.get());
		}
	}

	@Test
	public void legacyUploadServiceCallsItsCallback() throws Exception {
		AtomicReference<Map<String, Object>> seen = new AtomicReference<>();
		String upload = tmp.getRoot().getAbsolutePath();
		try (JettyHarness jetty = new JettyHarness()) {
			String url = start(jetty, (req, resp) -> {
				try {
					// The callback throws when note is "fail"; the IOException reaches this
					// servlet, which answers "failed".
					UploadFileService.doService(req, resp, (CallbackInterface) (rq, rs, p) -> {
						if (((Map<String, Object>) p[0]).get("note").equals("fail")) {
							throw new IOException("the service failed");
						}
						seen.set((Map<String, Object>) p[0]);
					}, upload, null, "cls");
				} catch (IOException e) {
					resp.getWriter().print("failed");
				}
			});
			JettyHarness.postMultipart(url, "note", null, TEXT.getBytes(StandardCharsets.UTF_8), "file", "a.txt", A, "file", "a.txt", B);
			Map<String, Object> tab = seen.get();
			assertEquals(TEXT, tab.get("note"));
			assertEquals("cls", tab.get("sv_class"));
			assertArrayEquals(A, Files.readAllBytes(Paths.get(((List<String>) tab.get("filePaths")).get(0))));
			assertArrayEquals(B, Files.readAllBytes(Paths.get(((List<String>) tab.get("filePaths")).get(1))));
			assertEquals("failed", JettyHarness.postMultipart(url, "note", null, "fail".getBytes(), "file", "a.txt", A));
		}
	}

	@Test
	public void asyncModeCarriesOutQueuedRequests() throws Exception {
		String upload = tmp.getRoot().getAbsolutePath();
		try (JettyHarness jetty = new JettyHarness()) {
			// doGetAsync hands the callback the field map as p[0] and the AsyncContext as p[1];
			// the response ends only when complete is called.
			String url = start(jetty, (req, resp) -> API.doGetAsync((rq, rs, p) -> {
				Map<String, Object> tab = (Map<String, Object>) p[0];
				AsyncContext ac = (AsyncContext) p[1];
				ac.getResponse().getWriter().print("async:" + tab.get("sv_class") + ":" + tab.get("note"));
				ac.complete();
			}, req, resp, "asvc", upload, 5000));
			// The mode is global, so it is turned on just around one request and turned off again
			// in finally.
			API.doActivateModeAsynchro(true);
			try {
				assertEquals("async:asvc:x", JettyHarness.postMultipart(url, "note", null, "x".getBytes(), "file", "a.txt", A));
			} finally {
				API.doActivateModeAsynchro(false);
			}
			// With the mode off, the response carries the text saying asynchro mode is not
			// supported.
			assertTrue(JettyHarness.postMultipart(url, "note", null, "x".getBytes()).contains("asynchro mode is not supported"));
		}
	}
}
