/*
 * Loads a text file of class, attribute and JSON-name triples into two lookup tables and answers
 * name translations in both directions for JSONNameMappingInterface users, such as the
 * reqMapParamsByClass overloads in API. Each translation falls back to the name it was given when
 * no mapping exists, so an empty table maps every name to itself.
 */
package com.daldaria.api.main;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

public abstract class JSONNameMapping implements JSONNameMappingInterface
{

    private Hashtable<String, String> attrToJsonName = new Hashtable<String, String>();
    private Hashtable<String, String> jsonNameToAttr = new Hashtable<String, String>();

    public void doLoadAttrNameMapping(String path)
    {
        try
        {
            InputStream ips = new FileInputStream(path);
            InputStreamReader ipsr = new InputStreamReader(ips);
            BufferedReader br = new BufferedReader(ipsr);
            String line;
            int count = 0;
            while ((line = br.readLine()) != null)
            {
                if (line.length() == 0) continue;
                try
                {
                    // Tokens are split on tab, newline, comma, semicolon and space, so
                    // "User,firstName,first_name" gives three parts; any fourth token is ignored.
                    StringTokenizer tok = new StringTokenizer(line, "\t\n,; ");
                    if (!tok.hasMoreElements()) continue;
                    count++;
                    String className = tok.nextToken();
                    String attrName = tok.nextToken();
                    // A line with fewer than three tokens throws NoSuchElementException, which is
                    // printed together with the line and the line is skipped.
                    String jsonName = tok.nextToken();

                    // Keys carry the class name, and a repeated key keeps the last line's value;
                    // for example, reqJsonName("User","firstName") then gives "first_name", and
                    // reqJavaName("User","first_name") gives "firstName".
                    String key01 = className + "." + attrName, key02 = className + "." + jsonName;

                    attrToJsonName.put(key01, jsonName);
                    jsonNameToAttr.put(key02, attrName);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    System.err.println("Error with line " + line + " " + count);
                }
            }
            br.close();
        }
        catch (Exception e)
        {
            // A missing or unreadable file is only printed, leaving both tables as they were.
            System.out.println(e.toString());
        }
    }

    @Override
    public String reqJsonName(String className, String attrName)
    {
        String key = className + "." + attrName;
        String value = attrToJsonName.get(key);
        // A missing or empty mapping falls back to attrName itself.
        if (value == null || value.length() == 0) value = attrName;
        return value;
    }

    @Override
    public String reqJavaName(String className, String attrJsonName)
    {
        String key = className + "." + attrJsonName;
        String value = jsonNameToAttr.get(key);
        if (value == null || value.length() == 0) value = attrJsonName;
        return value;
    }

}
