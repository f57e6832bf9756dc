/*
 * Loads jar files at run time into a chain of class loaders kept in a static field, then builds
 * instances of loaded classes by name. doLoadJar must run before reqInstance for any class found
 * only in that jar, since reqInstance resolves names through the newest loader, which reaches
 * earlier jars through its parents. reqInstance picks a constructor by its parameter count, and on
 * failure prints the stack trace and returns null.
 */
package com.daldaria.common.tool;

import java.awt.List;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ToolRuntime {
	/**
	 * Loader of the jars loaded so far: each jar's loader has the one before it as parent.
	 */
	private static ClassLoader jarLoader = ToolRuntime.class.getClassLoader();

	public static void doLoadJar(String pathToJar) throws Exception {
		JarFile jarFile = new JarFile(pathToJar);
		Enumeration<JarEntry> e = jarFile.entries();

		URL[] urls = { new URL("jar:file:" + pathToJar + "!/") };

		URLClassLoader cl = URLClassLoader.newInstance(urls, jarLoader);
		// The new loader replaces jarLoader before its classes are loaded, so it stays in the
		// chain even if a later loadClass throws and ends the loop.
		jarLoader = cl;
		while (e.hasMoreElements()) {
			JarEntry je = e.nextElement();
			if (je.isDirectory() || !je.getName().endsWith(".class")) {
				continue;
			}
			// -6 because of .class
			String className = je.getName().substring(0, je.getName().length() - 6);
			// Entry names use '/', so "a/b/C.class" becomes "a.b.C".
			className = className.replace('/', '.');
			System.out.println("---Load classs : " + className);
			cl.loadClass(className);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object reqInstance(String classInf, Object... params) {
		Class theClass = null;
		try {
			// Passing true runs the class's static initializers here.
			theClass = Class.forName(classInf, true, jarLoader);
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}

		Object instance = null;
		Constructor[] constructors = theClass.getConstructors();
		for (Constructor constructor : constructors) {
			// Constructors are tried in the order getConstructors returns them, and the first that
			// matches ends the loop.
			if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == Object[].class) {
				try {
					// params is handed whole as the one Object[] argument
					instance = constructor.newInstance((Object) params);
				} catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
					e.printStackTrace();
					return null;
				}
				break;
			} else if (params.length > 0 && constructor.getParameterCount() == params.length) {
				// A constructor whose parameter types do not fit the params is passed over for the
				// next one of the same count; the first that fits wins.
				try {
					instance = constructor.newInstance(params);
					break;
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}
			// With no params, each constructor that was not used above triggers a call to the
			// no-argument constructor, and the latest success is kept.
			if (params.length == 0) {
				try {
					instance = theClass.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		return instance;
	}

	/**
	 * Casts value to the boxed type for a primitive or wrapper class, gives toString for String,
	 * and returns null for any other class.
	 */
	private static Object castValue(Class clazz, Object value) throws Exception {
		if (int.class.equals(clazz) || Integer.class.equals(clazz)) {
			return (Integer) value;
		}
		if (float.class.equals(clazz) || Float.class.equals(clazz)) {
			return (Float) value;
		}
		if (double.class.equals(clazz) || Double.class.equals(clazz)) {
			return (Double) value;
		}
		if (long.class.equals(clazz) || Long.class.equals(clazz)) {
			return (Long) value;
		}
		if (boolean.class.equals(clazz) || Boolean.class.equals(clazz)) {
			return (Boolean) value;
		}
		if (String.class.equals(clazz)) {
			return value.toString();
		}
		if (List.class.equals(clazz)) {
			return (List) value;
		}
		return null;
	}

	public static void main(String[] args) {
		try {
			doLoadJar("D:\\WS\\Git\\Demo_Lib\\WebContent\\WEB-INF\\lib\\smtp-1.5.5.jar");
			Object o = ToolRuntime.reqInstance("com.sun.mail.smtp.SMTPMessage");
			System.out.println(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
