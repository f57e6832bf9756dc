/*
 * Packs and unpacks zip archives on disk and gzip-compresses strings in memory, all through static
 * methods that share only the bufferSize constant. Extraction walks a ZipInputStream entry by
 * entry and routes each name through newEntryFile so it stays inside the target folder. Archiving
 * writes through a ZipOutputStream and recurses through addToZip for folders. The string side
 * gzips UTF-8 or platform-default bytes, optionally wrapped in Base64, and the matching reqUnzip
 * overload must be used to read them back.
 */
package com.daldaria.common.tool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ToolZip {
	/**
	 * Size in bytes, 4096, of the GZIPInputStream internal buffer and of the read chunk in both
	 * reqUnzip overloads; the zip methods use their own 1024-byte buffers instead.
	 */
	static final int bufferSize = 1024 * 4;// 4KB

	// extract into dir the files of the zip whose extension (lower case, no dot) is in filterExtension
	public static void do_Unzip(String fileZip, String dir, HashSet<String> filterExtension) throws Exception {
		File destDir = new File(dir);
		destDir.mkdirs();
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip));
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			// newEntryFile runs before the extension test, so a path outside dir aborts the whole
			// extraction, and even skipped entries get their parent folders created.
			File newFile = newEntryFile(destDir, zipEntry);
			if (zipEntry.isDirectory()) {
				newFile.mkdirs();
			} else if (filterExtension.contains(ToolFile.reqFileExtension(newFile))) {
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// read returns only the current entry's bytes and then -1 at its end, so this loop
				// copies exactly one file per entry.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			// Moving to the next entry discards any unread bytes of the current one, which is how
			// entries with filtered-out extensions are skipped.
			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}
	// extract the zip file into dir
	public static void do_Unzip(String fileZip, String dir) throws Exception {
		File destDir = new File(dir);
		destDir.mkdirs();
		byte[] buffer = new byte[1024];
		ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip));
		ZipEntry zipEntry = zis.getNextEntry();
		while (zipEntry != null) {
			// Same flow as the filtered overload, but every non-directory entry is written,
			// replacing any existing file of the same name under dir.
			File newFile = newEntryFile(destDir, zipEntry);
			if (zipEntry.isDirectory()) {
				newFile.mkdirs();
			} else {
				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.close();
			}
			zipEntry = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
	}

	/**
	 * Resolves an entry name against the destination folder, creates its parent folders and
	 * returns the target file, or throws IOException if the resolved path leaves the folder.
	 */
	private static File newEntryFile(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());
		// reject entries that would be written outside the target folder
		if (!destFile.getCanonicalPath().startsWith(destinationDir.getCanonicalPath() + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}
		// Parent folders are made here so callers can open a FileOutputStream straight away, even
		// when the archive has no separate directory entries.
		destFile.getParentFile().mkdirs();
		return destFile;
	}

	/**
	 * Archives a folder tree into fileZipPath, with entry names rooted at the folder's own name.
	 * For example, dirPath /data/docs holding a.txt gives the entries docs/ and docs/a.txt.
	 */
	public static void do_ZipDir(String dirPath, String fileZipPath) throws IOException {
		FileOutputStream fos = new FileOutputStream(fileZipPath);
		ZipOutputStream zipOut = new ZipOutputStream(fos);
		File fileToZip = new File(dirPath);

		// Passing getName() rather than the full path keeps absolute paths out of the entry names.
		addToZip(fileToZip, fileToZip.getName(), zipOut);
		// Closing zipOut writes the central directory that readers need to list the entries.
		zipOut.close();
		fos.close();
	}

	/**
	 * Writes one file, or recursively a whole folder, to zipOut under the entry name fileName. A
	 * hidden file or folder is skipped along with everything beneath it.
	 */
	private static void addToZip(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {

		if (fileToZip.isHidden()) {
			return;
		}
		if (fileToZip.isDirectory()) {
			// Directory entries must end in a slash to be read back as folders, so one is appended
			// only when it is missing.
			if (fileName.endsWith("/")) {
				zipOut.putNextEntry(new ZipEntry(fileName));
				zipOut.closeEntry();
			} else {
				zipOut.putNextEntry(new ZipEntry(fileName + "/"));
				zipOut.closeEntry();
			}
			File[] children = fileToZip.listFiles();
			for (File childFile : children) {
				// Each child's name is its parent's name plus a slash and its own name, giving
				// nested entries such as docs/sub/b.txt.
				addToZip(childFile, fileName + "/" + childFile.getName(), zipOut);
			}
			return;
		}
		FileInputStream fis = new FileInputStream(fileToZip);
		ZipEntry zipEntry = new ZipEntry(fileName);
		// putNextEntry closes the previous entry, so no closeEntry is needed after the copy below.
		zipOut.putNextEntry(zipEntry);
		byte[] bytes = new byte[1024];
		int length;
		// read returns -1 only at end of file, which ends the copy; with a non-empty buffer it
		// never returns 0.
		while ((length = fis.read(bytes)) >= 0) {
			zipOut.write(bytes, 0, length);
		}
		fis.close();
	}

	/**
	 * Writes a one-entry archive named after the file's base name, so the directory part of
	 * filePath is dropped.
	 */
	public static void do_ZipFile(String filePath, String fileZipPath) throws IOException {
		FileOutputStream fos = new FileOutputStream(fileZipPath);
		ZipOutputStream zipOut = new ZipOutputStream(fos);
		File fileToZip = new File(filePath);
		FileInputStream fis = new FileInputStream(fileToZip);
		ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
		zipOut.putNextEntry(zipEntry);
		byte[] bytes = new byte[1024];
		int length;
		while ((length = fis.read(bytes)) >= 0) {
			zipOut.write(bytes, 0, length);
		}
		// Closing zipOut finishes the entry and writes the central directory before the input file
		// is released.
		zipOut.close();
		fis.close();
		fos.close();
	}

	/**
	 * Gzips the UTF-8 bytes of input and returns them as standard Base64, the form that
	 * reqUnzip(String) reverses. Null and empty input are returned unchanged rather than
	 * compressed.
	 */
	public static String reqZipStr(String input) throws Exception {
		if (input == null || input.length() == 0) {
			return input;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(input.getBytes(StandardCharsets.UTF_8));
		// close must come before toByteArray, because it flushes the deflater and appends the gzip
		// trailer that readers check.
		gzip.close();
		byte[] bytes = out.toByteArray();
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Gzips input encoded in the platform default charset and returns the raw bytes, or null for
	 * null or empty input. reqUnzip(byte[]) decodes with the same default, so the pair round-trips
	 * on one machine.
	 */
	public static byte[] reqZipByte(String input) throws Exception {
		if(input==null || input.length()==0) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(input.getBytes());
		gzip.close();
		return out.toByteArray();
	}

	/**
	 * Reverses reqZipStr: it Base64-decodes the text, gunzips it in 4096-byte chunks and decodes
	 * the result as UTF-8. Null and empty input pass through unchanged, and text that is not valid
	 * Base64 makes decode throw IllegalArgumentException.
	 */
	public static String reqUnzip(String input) throws Exception {
		if (input == null || input.length() == 0) {
			return input;
		}
		byte[] compressed = Base64.getDecoder().decode(input);

		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		GZIPInputStream gis = new GZIPInputStream(is, bufferSize);
		ByteArrayOutputStream string = new ByteArrayOutputStream();
		byte[] data = new byte[bufferSize];
		int bytesRead;
		// The output can be larger than any single read, so chunks are appended until -1 marks the
		// end of the decompressed stream.
		while ((bytesRead = gis.read(data)) != -1) {
			string.write(data, 0, bytesRead);
		}
		gis.close();
		is.close();
		return new String(string.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Gunzips raw bytes such as those from reqZipByte and decodes them with the platform default
	 * charset; unlike the String overload it does not check for null or empty input first.
	 */
	public static String reqUnzip(byte[] compressed) throws Exception {
		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		GZIPInputStream gis = new GZIPInputStream(is, bufferSize);
		ByteArrayOutputStream string = new ByteArrayOutputStream();
		byte[] data = new byte[bufferSize];
		int bytesRead;
		while ((bytesRead = gis.read(data)) != -1) {
			string.write(data, 0, bytesRead);
		}
		gis.close();
		is.close();
		return new String(string.toByteArray());
	}

	/**
	 * Zips each listed file as a top-level entry named by its base name. Two sources with the same
	 * base name make putNextEntry throw ZipException for a duplicate entry.
	 */
	public static void do_ZipFiles(List<String> srcFiles, String fileZipPath) throws IOException {
		FileOutputStream fos = new FileOutputStream(fileZipPath);
		ZipOutputStream zipOut = new ZipOutputStream(fos);
		for (String srcFile : srcFiles) {
			File fileToZip = new File(srcFile);
			FileInputStream fis = new FileInputStream(fileToZip);
			ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
			zipOut.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fis.read(bytes)) >= 0) {
				zipOut.write(bytes, 0, length);
			}
			fis.close();
		}
		// The stream is closed only once, after the loop, so that all entries share one central
		// directory.
		zipOut.close();
		fos.close();
	}

	/**
	 * Round-trips a mixed-script text through reqZipStr and reqUnzip, then prints the Base64 form
	 * and the restored text, each followed by its length.
	 */
	public static void main(String[] args) throws Exception {
		String s = "1 kkhnksncknk s jdl ljqbiezqr y {  {{  { @] {^\u00e0\u00e7'r_\u00e7\u00e8&_\u00e7_&_\u00e7& 51564784756151\u00e9ir\u00e0 0";
		s +="{\"val\":[{\"dt\":\"2021-01-11 19:00:04\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":719,\"body\":\"<p><img src=\\\"/files/_unkown/1/-1/20210111/1610366402498_image.png\\\"><br></p>\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:00:18\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":720,\"body\":\"Đây là ví dụ thiết kế \",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:00:53\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":721,\"body\":\"khi em click vào 1 user thì user này được loại khỏi pile tin nhắn vừa nhận\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:01:10\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":722,\"body\":\"Tương tự cho nhóm chat cũng vậy\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:01:46\",\"uId\":258,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":723,\"body\":\"vậy a thêm task như vậy đi ạ, \",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:04:42\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":728,\"body\":\"Task phong chat anh đã thêm task con, task này Alex, Bella, Carlo làm chung với nhau\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:05:50\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":729,\"body\":\"anh hơi nhầm, có 1 task tương tự cho Carlo rồi\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:06:01\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":730,\"body\":\"để anh chuyển cái này qua cho bên Carlo\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:06:57\",\"uId\":258,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":731,\"body\":\"ok a, nào e xong bên video sharing e sẽ qua làm a\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:07:57\",\"uId\":258,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":732,\"body\":\"với lại a chia task để bọn e tránh bị conflic, kiểu như mỗi người liên quan đến 1 component khác nhau\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:09:56\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":733,\"body\":\"Alex đang làm trên chat hay user em\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:11:01\",\"uId\":262,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":734,\"body\":\"hiện e đang làm trên chat a, đầu giờ chiều e check user với dịch thuật\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:12:26\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":735,\"body\":\"ok e\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:13:03\",\"uId\":263,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":736,\"body\":\"hiện phần dịch e chưa xong tới 14h e mới xong đc k a\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:26:01\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":737,\"body\":\"ok Dana\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:48:22\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":738,\"body\":\"test\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:48:56\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":739,\"body\":\"test 02\",\"entTyp\":40000},{\"dt\":\"2021-01-11 19:49:24\",\"uId\":295,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":740,\"body\":\"ok đã nhận\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:22:59\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":743,\"body\":\"Anh có thể deploy được chưa?\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:23:08\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":744,\"body\":\"Phần ShopAPI\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:26:38\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":745,\"body\":\"2 anh em chia nhau làm powerpoint\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:27:09\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":746,\"body\":\"dạ a deploy đi a\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:29:10\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":747,\"body\":\"anh đang deploy\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:29:36\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":748,\"body\":\"15h30 gửi anh file powerpoint\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:31:24\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":749,\"body\":\"api goi lên là dùng đường dẫn gì  như thế nào /api\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:32:55\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":750,\"body\":\"ShopManagerAPISpring/api? hay backoffice.example/api?\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:34:06\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":751,\"body\":\"http://localhost:8080/ShopManagerAPISpring/api\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:34:11\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":752,\"body\":\"đây ạ\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:43:25\",\"uId\":263,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":753,\"body\":\"...\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:44:09\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":754,\"body\":\".\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:45:18\",\"uId\":289,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":755,\"body\":\"test\",\"entTyp\":40000},{\"dt\":\"2021-01-11 20:48:19\",\"uId\":262,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":756,\"body\":\"<p>Bug trên user không phải là bug a, lỗi đó là khi gửi user cần tạo lên bo, sẽ kiểm tra xem login hoặc email có trùng với dữ liệu nào đã có trong db hay không, chỉ cần đổi tên đăng nhập, email sử dụng là lưu ok<br></p>\",\"entTyp\":40000},{\"dt\":\"2021-01-11 21:00:41\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":757,\"body\":\"Vậy em xem thay đổi thông báo\",\"entTyp\":40000},{\"dt\":\"2021-01-11 21:01:22\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":758,\"body\":\"Thông báo cụ thể hơn: Tên user hay email đã tồn tại trong hệ thống, vui lòng dùng dữ liệu khác\",\"entTyp\":40000},{\"dt\":\"2021-01-11 21:02:23\",\"uId\":262,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":759,\"body\":\"dạ vâng a<br>\",\"entTyp\":40000},{\"dt\":\"2021-01-11 22:45:59\",\"uId\":295,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":770,\"body\":\"Lát Alex deploy cho anh cả 3 dự án: fshare, 1001cv và prj nghe\",\"entTyp\":40000},{\"dt\":\"2021-01-12 01:05:53\",\"uId\":262,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":771,\"body\":\"dạ vâng a, e deploy cả 3 lên rồi a\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:52:24\",\"uId\":289,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":806,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:56:45\",\"uId\":258,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":846,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:56:58\",\"uId\":289,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":848,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:57:13\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":849,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:57:13\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":850,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:57:14\",\"uId\":293,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":851,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 00:57:16\",\"uId\":289,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":852,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 01:13:50\",\"uId\":289,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":986,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 07:29:48\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1023,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 09:04:36\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1024,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 09:05:22\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1025,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 09:05:23\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1026,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 09:05:24\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1027,\"body\":\"&#128077;\",\"entTyp\":40000},{\"dt\":\"2021-01-13 09:05:24\",\"uId\":1,\"stat\":12,\"entId\":9,\"typMsg\":201,\"id\":1028,\"body\":\"&#128077;\",\"entTyp\":40000}]}";
		String sZip = ToolZip.reqZipStr(s);


		String sUnz = ToolZip.reqUnzip(sZip);

		System.out.println(sZip);
		// length() counts UTF-16 chars, so these figures compare the Base64 size with the
		// original's char count, not byte sizes.
		System.out.println(sZip.length());
		System.out.println(sUnz);
		System.out.println(sUnz.length());
	}
}
