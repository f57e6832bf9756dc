/*
 * Copies values between two objects by reflection, driven by a dictionary that maps source field
 * names to destination field names. A transformer is built once per pair of classes, and the
 * destination constructor is picked up front. doTranform then creates a fresh destination for each
 * input, reads each mapped source field with reqValeur and writes it with doSet, which finds the
 * field and hands the conversion to doSetValue. Only fields declared directly on the runtime class
 * are found, not inherited ones.
 */
package com.daldaria.data.transform;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

public class ObjectTranform {
	private PropertyDictionary 	propertyDict;
	private Class				entryClass;
	private Class 				destClass;
	private Constructor			destConstructor;
	
	public ObjectTranform(PropertyDictionary dict, Class classEntry, Class classDest) throws Exception{
		this.propertyDict 	= dict;
		this.entryClass 	= classEntry;
		this.destClass		= classDest;
		
		initConstructor();
	}
	
	/**
	 * Picks the no-arg constructor of the destination class (or the last declared one if none).
	 */
	private void initConstructor() throws Exception{
		Constructor[] ctors = this.destClass.getDeclaredConstructors();
		
		this.destConstructor = null;
		for (int i = 0;i < ctors.length;i++){
			this.destConstructor = ctors[i];
			if (this.destConstructor.getGenericParameterTypes().length == 0){
				break;
			}
		}
		
		// Stays null only when the class declares no constructors at all, such as an interface;
		// doTranform then fails and returns null.
		if (this.destConstructor != null){
			this.destConstructor.setAccessible(true);
		}
	}
	
	public Object doTranform(Object entry){
		
		// This is exact class equality, so an instance of a subclass of entryClass is rejected
		// with null just like an unrelated type.
		if (entry.getClass() != this.entryClass){
			return null;
		}
		
		try {
			this.destConstructor.setAccessible(true);
			// Called with no arguments, so if initConstructor fell back to a constructor with
			// parameters this throws, the stack trace is printed and null is returned.
			Object dest = this.destConstructor.newInstance();
			
			// Entry order follows HashMap iteration and is unspecified, so two keys mapped to the
			// same destination field leave whichever is written last.
			for (Map.Entry<String, String> properties : this.propertyDict.entrySet()){
				String 	propA = properties.getKey();
				String 	propB = properties.getValue();
				
				// A missing source field yields null here, which doSetValue writes as zero, false
				// or null for primitive, wrapper and String fields rather than skipping the field.
				Object 	val =  ObjectTranform.reqValeur(entry, propA);
				
				try {
					ObjectTranform.doSet(dest, propB, val);
				}catch (Exception e){
					System.err.println("Err when mapping " + propA + " to " + propB);
				}
			}
			
			return dest;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Any failure, including a missing field, returns null, so a missing field cannot be told
	 * apart from one holding null.
	 */
	public static final Object reqValeur(Object o, String attrName) throws Exception{
		
		try {
			@SuppressWarnings("rawtypes")
			Class		clazz = o.getClass();
			Field 		field = clazz.getDeclaredField(attrName);
			
			field.setAccessible(true);
			
			return field.get(o);
			
		} catch (Exception e) {
			return null;
		}
	}
	
	public static final void doSet(Object o, String attrName, Object value) throws Exception{
		@SuppressWarnings("rawtypes")
		Class		clazz = o.getClass();
		// An unknown name throws NoSuchFieldException here and propagates, which doTranform
		// reports as a mapping error.
		Field 		field = clazz.getDeclaredField(attrName);
		
		if (field == null){
			return;
		}
		
		field.setAccessible(true);
		
		ObjectTranform.doSetValue(o, field, value);
		
	
	}

	public static boolean isAssignableFrom(Field field, Object obj){
		if (field.getType().equals(Byte.class) || field.getType().equals(byte.class)){
			if (obj.getClass().equals(Byte.class)){
				return true;
			}
		} else if (field.getType().equals(Short.class) || field.getType().equals(short.class)){
			if (obj.getClass().equals(Short.class) || obj.getClass().equals(Byte.class)){
				return true;
			}
		} else if (field.getType().equals(Integer.class) || field.getType().equals(int.class)){
			if (obj.getClass().equals(Integer.class) || obj.getClass().equals(Short.class) || obj.getClass().equals(Byte.class)){
				return true;
			}
		} else if (field.getType().equals(Long.class) || field.getType().equals(long.class)){
			if (obj.getClass().equals(Long.class) || obj.getClass().equals(Integer.class) || obj.getClass().equals(Short.class) || obj.getClass().equals(Byte.class)){
				return true;
			}			
		} else if (field.getType().equals(Float.class) || field.getType().equals(float.class)){
			if (obj.getClass().equals(Float.class) || obj.getClass().equals(Integer.class) || obj.getClass().equals(Short.class) || obj.getClass().equals(Byte.class)){
				return true;
			}			
		} else if (field.getType().equals(Double.class) || field.getType().equals(double.class)){
			if (obj.getClass().equals(Double.class) || obj.getClass().equals(Integer.class) || obj.getClass().equals(Short.class) || obj.getClass().equals(Float.class) || obj.getClass().equals(Long.class) || obj.getClass().equals(Byte.class)){
				return true;
			}			
		} else if (field.getType().equals(Character.class) || field.getType().equals(char.class)){
			if (obj.getClass().equals(Character.class)){
				return true;
			}
		} else if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)){
			if (obj.getClass().equals(Boolean.class)){
				return true;
			}
		}
		
		return field.getType().isAssignableFrom(obj.getClass());		

	}
	
	public static void doSetValue(Object dest, Field field, Object val) throws Exception {
		// Primitive targets need the value to be exactly the matching wrapper, e.g. a Short into
		// an int field throws ClassCastException; null writes zero or false.
		if (field.getType().equals(byte.class)){
			field.setByte(dest, val != null ? ((Byte)val).byteValue() : 0);
		} else if (field.getType().equals(short.class)){
			field.setShort(dest, val != null ? ((Short)val).shortValue() : 0);
		} else if (field.getType().equals(int.class)){
			field.setInt(dest, val != null ? ((Integer)val).intValue() : 0);
		} else if (field.getType().equals(long.class)){
			field.setLong(dest, val != null ? ((Long)val).longValue() : 0);
		} else if (field.getType().equals(float.class)){
			field.setFloat(dest, val != null ? ((Float)val).floatValue() : 0);
		} else if (field.getType().equals(double.class)){
			field.setDouble(dest, val != null ? ((Double)val).doubleValue() : 0);
		} else if (field.getType().equals(char.class)){
			field.setChar(dest, val != null ? ((Character)val).charValue() : 0);
		} else if (field.getType().equals(boolean.class)){
			field.setBoolean(dest, val != null ? ((Boolean)val).booleanValue() : false);
		} else if (field.getType().equals(Byte.class)){
			field.set(dest, val != null ? Byte.valueOf(((Byte)val).byteValue()) : null);
		} else if (field.getType().equals(Short.class)){
			// Numeric wrapper targets go through toString and parse, so an Integer 5 becomes 5L
			// for a Long field, while a Double 2.5 into an Integer field throws
			// NumberFormatException.
			field.set(dest, val != null ? Short.valueOf(Short.parseShort(val.toString())) : null);
		} else if (field.getType().equals(Integer.class)){
			field.set(dest, val != null ? Integer.valueOf(Integer.parseInt(val.toString())) : null);
		} else if (field.getType().equals(Long.class)){
			field.set(dest, val != null ? Long.valueOf(Long.parseLong(val.toString())) : null);
		} else if (field.getType().equals(Float.class)){
			field.set(dest, val != null ? Float.valueOf(Float.parseFloat(val.toString())) : null);
		} else if (field.getType().equals(Double.class)){
			field.set(dest, val != null ? Double.valueOf(Double.parseDouble(val.toString())) : null);
		} else if (field.getType().equals(Character.class)){
			field.set(dest, val != null ? (Character)val : null);
		} else if (field.getType().equals(Boolean.class)){
			field.set(dest, val != null ? (Boolean)(val) : null);
		} else if (field.getType().equals(String.class)){
			// Any non-null value is stored as its toString text.
			field.set(dest, val != null ? val.toString() : null);
		} else if (field.getType().isAssignableFrom(val.getClass())){
			field.set(dest, val);
		}		
	}
		
}
