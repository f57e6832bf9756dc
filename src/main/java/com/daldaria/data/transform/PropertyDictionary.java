/*
 * Maps source field names to destination field names for ObjectTranform.
 */
package com.daldaria.data.transform;

import java.util.HashMap;

public class PropertyDictionary extends HashMap<String, String>{

	
}
