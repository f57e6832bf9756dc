/*
 * Round-trips a folder and a single file through ToolZip's zip and unzip, including an extension
 * filter on unzip. It also round-trips non-ASCII text through the string and byte gzip helpers.
 */
package com.daldaria.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldaria.common.tool.ToolZip;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The last byte is above 127 as an unsigned value, so binary content outside the ASCII range
	 * must survive the round trip.
	 */
	private static final byte[] BIN = { 1, 2, 3, (byte) 200 };

	@Test
	public void zipsAndUnzipsFoldersAndFiles() throws Exception {
		File src = tmp.newFolder("site");
		Files.write(new File(src, "a.txt").toPath(), "hello".getBytes());
		new File(src, "img").mkdirs();
		Files.write(new File(src, "img/b.bin").toPath(), BIN);
		String zip = new File(tmp.getRoot(), "site.zip").getPath();
		ToolZip.do_ZipDir(src.getPath(), zip);

		File out = tmp.newFolder("out");
		ToolZip.do_Unzip(zip, out.getPath());
		// Zipping a folder keeps its name as the top entry, so the files unpack under site/.
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(out, "site/a.txt").toPath()));
		assertArrayEquals(BIN, Files.readAllBytes(new File(out, "site/img/b.bin").toPath()));

		File filtered = tmp.newFolder("filtered");
		// The filter lists allowed extensions without the dot, so only a.txt is extracted.
		ToolZip.do_Unzip(zip, filtered.getPath(), new HashSet<>(Arrays.asList("txt")));
		assertTrue(new File(filtered, "site/a.txt").exists());
		assertFalse(new File(filtered, "site/img/b.bin").exists());

		String one = new File(tmp.getRoot(), "one.zip").getPath();
		ToolZip.do_ZipFile(new File(src, "a.txt").getPath(), one);
		File single = tmp.newFolder("single");
		ToolZip.do_Unzip(one, single.getPath());
		// A single zipped file carries no folder prefix and unpacks directly into the target.
		assertEquals("hello", new String(Files.readAllBytes(new File(single, "a.txt").toPath())));
	}

	@Test
	public void gzipsTextRoundTrip() throws Exception {
		String text = "Đây là ví dụ {\"k\":\"é\"}";
		String zipped = ToolZip.reqZipStr(text);
		// The compressed text must not contain the source text.
		assertFalse(zipped.contains("ví"));
		assertEquals(text, ToolZip.reqUnzip(zipped));
		assertEquals(text, ToolZip.reqUnzip(ToolZip.reqZipByte(text)));
		// Empty input gives an empty string from the string helper but null from the byte helper.
		assertEquals("", ToolZip.reqZipStr(""));
		assertNull(ToolZip.reqZipByte(""));
	}
}
