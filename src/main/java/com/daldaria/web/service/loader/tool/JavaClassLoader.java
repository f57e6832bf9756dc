package com.daldaria.web.service.loader.tool;

import java.io.InputStream;

public class JavaClassLoader extends ClassLoader { 
	
	/**
	 * Defines the class from the resource "<clazz with '/' for '.'>.class" under the binary name
	 * clazz, then creates an instance, ignoring any instantiation failure.
	 */
	public void doLoad(String clazz) throws Exception {
        // load .class
        InputStream fileInputStream = getClass().getClassLoader().
                getResourceAsStream(clazz.replace('.', '/')+".class");
        byte[] rawBytes = fileInputStream.readAllBytes();

        // regenerate its class
        Class<?> regeneratedClass = defineClass(clazz, rawBytes, 0, rawBytes.length);

        // create an instance
        try {
            regeneratedClass.newInstance();
        } catch (Exception e) {
        }
	}
}
