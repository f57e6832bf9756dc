/*
 * Builds a one-class jar at run time and checks that ToolRuntime can create instances from it only
 * after the jar is loaded. The Greeter source is compiled by the system Java compiler into a
 * temporary folder and packed into a jar, which is then passed to doLoadJar. Calls to reqInstance
 * with no argument, a String and an Integer must each reach the matching constructor.
 */
package com.daldaria.common.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolRuntimeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void instantiatesClassesOfALoadedJar() throws Exception {
		File src = new File(tmp.newFolder("src", "plug"), "Greeter.java");
		Files.write(src.toPath(), ("package plug; public class Greeter { private final String who;"
				+ " public Greeter() { who = \"nobody\"; } public Greeter(String w) { who = w; } public Greeter(Integer n) { who = \"#\" + n; }"
				+ " public String toString() { return \"hello \" + who; } }").getBytes());
		File classes = tmp.newFolder("classes");
		// Zero is the compiler's success code; getSystemJavaCompiler gives null on a runtime
		// without a compiler, so this test needs a JDK.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
		File jar = new File(tmp.getRoot(), "plug.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// The entry name must follow the package path for the class to be found as
			// plug.Greeter.
			out.putNextEntry(new JarEntry("plug/Greeter.class"));
			out.write(Files.readAllBytes(new File(classes, "plug/Greeter.class").toPath()));
			out.closeEntry();
		}

		// Before the jar is loaded the class is unknown, and reqInstance is expected to return
		// null rather than throw.
		assertNull(ToolRuntime.reqInstance("plug.Greeter"));
		ToolRuntime.doLoadJar(jar.getPath());
		assertEquals("hello nobody", ToolRuntime.reqInstance("plug.Greeter").toString());
		assertEquals("hello you", ToolRuntime.reqInstance("plug.Greeter", "you").toString());
		// The int 7 is boxed to Integer, so the Integer constructor is chosen and gives "#7".
		assertEquals("hello #7", ToolRuntime.reqInstance("plug.Greeter", 7).toString());
	}
}
