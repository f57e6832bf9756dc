/*
 * Keeps two static registries of IService instances, private (type 0) and public (type 1), keyed
 * by service name. A directory load lists files under realPath plus the package path, recursing
 * when asked, and loads each file through a new ServiceClassLoader. Each loaded class is
 * instantiated, and if it is an IService it is registered under the lowercased value of its static
 * SV_CLASS field. The doLoadService method loads one class from a stream with the loader from the
 * most recent directory load.
 */
package com.daldaria.web.service.loader;

import com.daldaria.api.interf.IService;
import com.daldaria.common.tool.ToolFile;
import com.daldaria.common.tool.ToolLogServer;
import com.daldaria.web.service.loader.tool.ServiceClassLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

public class ServiceLoader
{
	public static final int	TYPE_PUBLIC=1;
	public static final int	TYPE_PRIVATE=0;

	private static Hashtable<String, IService> privateServices = new Hashtable<String, IService>();
	private static Hashtable<String, IService> publicServices = new Hashtable<String, IService>();
	private static ServiceClassLoader<IService> classLoader;
	/**
	 * Names from directory or stream loads are stored lowercased, so lookups for them must pass
	 * lowercase; doAddService stores the name as given. Any type other than 0 or 1 yields null.
	 */
	public static IService reqService(int type,String name)
	{
		try
		{
			switch (type) {
			case ServiceLoader.TYPE_PRIVATE:
				return privateServices.get(name);
			case ServiceLoader.TYPE_PUBLIC:
				return publicServices.get(name);
			default:
				return null;
			}
		}
		catch(Exception e)
		{
			ToolLogServer.doLogErr("--- ServiceClass "+name+" is not com.daldaria.api_interface.ServiceInterface");
			return null;
		}
	}
	public static void doAddService(int type,String name,IService sv)
	{
		// An unknown type stores nothing.
		switch (type) {
		case ServiceLoader.TYPE_PRIVATE:
			privateServices.put(name, sv);
			break;
		case ServiceLoader.TYPE_PUBLIC:
			publicServices.put(name, sv);
			break;
		}
	}
	public static void doLoadServiceClassFrom(int type,String mainPath,String packPath,boolean getSubFolder)
	{
		loadServiceDirectory(type,mainPath,packPath,getSubFolder);
	}
	private static void loadServiceDirectory(int svType,String realPath,String packagePath,boolean getSubFolder)
	{
		String pPath=packagePath.replace(".", "/");
		List<File> files=ToolFile.reqFileList(realPath+File.separator+pPath, getSubFolder);
		// A fresh loader is made for each directory load, and doLoadService reuses whichever one
		// was made last.
		classLoader=new ServiceClassLoader<IService>();
		for (File f : files)
		{

			if(!f.isDirectory())
			{
				try
				{
					// Gives the path relative to realPath, e.g. realPath "/srv" and file
					// "/srv/a/Foo.class" give "a/Foo.class"; the +1 skips the separator.
					String classPath=f.getAbsolutePath().substring(realPath.length()+1);
					ToolLogServer.doLogInf("---------Begin loading file:"+classPath);
					Class myclass=classLoader.reqLoadClass(f.getAbsolutePath(),classPath);
					if(myclass!=null)
					{
						Object sv=instantiateService(myclass);
						// A null result from a failed instantiation fails this instanceof test, so
						// that file is skipped.
						if(sv instanceof IService)
						{
							// SV_CLASS must be a static field declared in the class itself, since
							// getDeclaredField does not search superclasses and get(null) reads a
							// static value. A name such as "UserSvc" is stored as "usersvc", and a
							// repeated name replaces the earlier entry.
							Field	field=myclass.getDeclaredField("SV_CLASS");
							field.setAccessible(true);
							String svName = field.get(null).toString().toLowerCase();

							switch (svType) {
							case ServiceLoader.TYPE_PRIVATE:
								privateServices.put(svName, (IService)sv);
								break;
							case ServiceLoader.TYPE_PUBLIC:
								publicServices.put(svName, (IService)sv);
								break;
							}
						}
					}
					else
						ToolLogServer.doLogErr("---------Cannot load service ---------:"+f.getAbsolutePath());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	public static void doLoadService(int svType,InputStream stream,String classPath)
	{
		try
		{
			Class myclass=classLoader.reqLoadClass(stream, classPath);
			if(myclass!=null)
			{

				// Unlike the directory load, this has no IService check; a null or non-IService
				// instance makes the put or the cast throw, and the catch below prints it.
				Object sv=instantiateService(myclass);

				Field	field=myclass.getDeclaredField("SV_CLASS");
				field.setAccessible(true);
				String svName = field.get(null).toString().toLowerCase();

				switch (svType) {
				case ServiceLoader.TYPE_PRIVATE:
					privateServices.put(svName, (IService)sv);
					break;
				case ServiceLoader.TYPE_PUBLIC:
					publicServices.put(svName, (IService)sv);
					break;
				}

			}
			else
				ToolLogServer.doLogInf("---------Cannot load service ---------:"+classPath);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tries the public no-arg constructor, then the declared one made accessible, and returns null
	 * after logging if both fail instead of throwing.
	 */
	private static Object instantiateService(Class myclass)	throws Exception
	{
		try
		{
			return myclass.newInstance();
		}
		catch(Exception e1)
		{
			try
			{
				Constructor<?> ctor=myclass.getDeclaredConstructor(null);
				ctor.setAccessible(true);
				return ctor.newInstance();
			}
			catch(Exception e2)
			{
				ToolLogServer.doLogInf("---------Cannot load service ---------:"+myclass);
				return null;
			}
		}
	}
	public static void main(String[] args)
	{
	}
}
