package com.daldaria.web.service.loader.tool;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Defines service classes from their bytes. The parent is the library's own loader, so that the
 * loaded classes see the same service interfaces.
 *
 * @param <T> the service type that the loaded classes implement
 */
public class ServiceClassLoader<T> extends ClassLoader {

	public ServiceClassLoader() {
		super(ServiceClassLoader.class.getClassLoader());
	}

	/**
	 * @param className the class name as "a/b/C.class" or "a.b.C.class"
	 * @return the class, or null when the file is not a class file
	 */
	public Class reqLoadClass(String classFilePath, String className) throws Exception {
		if (!className.endsWith(".class")) {
			return null;
		}
		try (InputStream in = new FileInputStream(classFilePath)) {
			return reqLoadClass(in, className);
		}
	}

	public Class reqLoadClass(InputStream stream, String className) throws Exception {
		if (!className.endsWith(".class")) {
			return null;
		}
		String name = className.substring(0, className.length() - ".class".length()).replace('/', '.').replace('\\', '.');
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = stream.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		byte[] b = bytes.toByteArray();
		try {
			return defineClass(name, b, 0, b.length);
		} catch (ClassFormatError e) {
			return null;
		}
	}
}
