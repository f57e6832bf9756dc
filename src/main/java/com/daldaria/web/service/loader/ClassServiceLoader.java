/*
 * Holds a static name-to-IServiceClass registry and creates an instance of every class file found
 * in a package directory. Loading constructs each instance and discards it; the registry is filled
 * only through doAddService. The doLoadAllService method creates the class loader, so
 * doLoadService needs a prior directory load.
 */
package com.daldaria.web.service.loader;

import com.daldaria.api.interf.IServiceClass;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.web.service.loader.tool.ServiceClassLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Hashtable;

public class ClassServiceLoader
{

	private static Hashtable<String, IServiceClass> services = new Hashtable<String, IServiceClass>();
	private static ServiceClassLoader<IServiceClass> classLoader;
	public static void doLoadAllClassFrom(String mainPath,String packPath)
	{
		doLoadAllService(mainPath,packPath);
	}
	public static IServiceClass reqService(String name)
	{
		return services.get(name);
	}
	public static void doAddService(String name,IServiceClass sv)
	{
		services.put(name, sv);
	}
	public static void doLoadAllService(String realPath,String packagePath)
	{
		// Dots become path separators: realPath "/x" with package "a.b" gives the directory "/x" +
		// separator + "a/b".
		String pPath=packagePath.replace(".", "/");
		File dir=new File(realPath+File.separator+pPath);
		// A missing directory returns early and leaves any earlier class loader in place.
		if(!dir.exists())
			return;
		File[] files=dir.listFiles();
		classLoader=new ServiceClassLoader<IServiceClass>();
		for (File f : files)
		{
			try
			{
				// The class name is the package plus the full file name, extension included, e.g.
				// "a.b" and "Foo.class" give "a.b.Foo.class".
				Class myclass=classLoader.reqLoadClass(f.getAbsolutePath(),packagePath+"."+f.getName());
				if(myclass!=null)
				{
					instantiateClass(myclass);
				}
				else
					ToolLogServer.doLogInf("---------Cannot load service ---------:"+packagePath+"."+f.getName());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public static void doLoadService(InputStream stream,String classPath)
	{
		try
		{
			Class myclass=classLoader.reqLoadClass(stream, classPath);
			if(myclass!=null)
			{
				instantiateClass(myclass);
			}
			else
				System.out.println("---------Cannont load null service ---------:"+classPath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * First tries the public no-arg constructor, then falls back to the declared no-arg
	 * constructor made accessible, so classes with a private constructor still load. A failure in
	 * the fallback propagates to the caller's catch.
	 */
	private static void instantiateClass(Class myclass) throws Exception
	{
		try
		{
			myclass.newInstance();
		}
		catch(Exception e2)
		{
			// Passing null as the parameter-type array selects the constructor with no parameters.
			Constructor<?> ctor=myclass.getDeclaredConstructor(null);
			ctor.setAccessible(true);
			ctor.newInstance();
		}
	}
	public static void main(String[] args)
	{
	}
}
