package com.daldaria.api.main;

import com.daldaria.common.tool.ToolJSON;

/**
 * Name mapping through the modules registered with ToolJSON.doAddJsonNameMappingModule: the first
 * module that maps the name gives it, else the name stays as given.
 */
public class JSONNameMappingDefault
{
    public static String reqJsonName(String className, String attrName)
    {
        for (JSONNameMappingInterface module : ToolJSON.reqJsonNameMappingModules())
        {
            String value = module.reqJsonName(className, attrName);
            if (value != null && !value.equals(attrName)) return value;
        }
        return attrName;
    }

    public static String reqJavaName(String className, String jsonName)
    {
        for (JSONNameMappingInterface module : ToolJSON.reqJsonNameMappingModules())
        {
            String value = module.reqJavaName(className, jsonName);
            if (value != null && !value.equals(jsonName)) return value;
        }
        return jsonName;
    }
}
