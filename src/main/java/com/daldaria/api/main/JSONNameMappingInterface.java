package com.daldaria.api.main;

/**
 * Maps an attribute name of a Java class to its JSON name, and back.
 */
public interface JSONNameMappingInterface
{
    String reqJsonName(String className, String attrName);

    String reqJavaName(String className, String jsonName);
}
