package com.daldaria.db;

import com.daldaria.common.tool.ToolJSON;
import com.daldaria.common.tool.ToolString;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Base for entities whose attributes are read and written by field name through reflection. Only
 * fields declared on the runtime class are visible, so fields declared on an intermediate
 * superclass are not found by name.
 */
public abstract class EntityAbstract<T> implements Serializable{
	/**
	 * These flags are static, so setting one affects every entity in the class loader, not one
	 * instance.
	 */
	private static boolean mode_Debug 		= false;
	private static boolean mode_EncodeURL	= false;
	
	/**
	 * Définit le mode Debug.
	 * @param yes true : Mode Debugage; false: en normal
	 */
	public static void setModeDebug(boolean yes){
		mode_Debug = yes;
	}
	
	/**
	 * Définit si il est nécessaire ou non d'encoder automatique les valeurs de tout les attributs pour respecter les format autoriser par l'url (GET, POST, ...)
	 * @param yes 	true : nécessaire
	 * 				false : ne pas
	 */
	public static void setModeEncodeURL(boolean yes){
		mode_EncodeURL = yes;
	}
	
	/**
	 * Subclasses must declare fields with exactly these names for the id, flag and tree helpers to
	 * see them.
	 */
	public final static String ATT_NAME_I_ID			= "I_ID";
	public final static String ATT_NAME_I_DB_FLAG	= "I_DB_Flag";
	public final static String ATT_NAME_I_PARENT		= "I_Parent";
	public final static String ATT_NAME_O_CHILDREN	= "O_Children";

	
	public static final int 	DB_FLAG_VAL_NORMAL	= 0;
	public static final int 	DB_FLAG_VAL_DEL		= 1;
	
	/**
	 * Return le champ "ID" de l'object
	 * @return valeur de champ ID
	 */
	public Integer reqId(){
		// Null when there is no I_ID field. A ClassCastException when I_ID holds a non-Integer
		// value.
		return (Integer)(get(this, ATT_NAME_I_ID));
	}

	/**
	 * Return l'entité qui propose la référence de l'entité courante.<br/>
	 * Ex. une classe Fille doit indiquer qui c'est son père
	 * @return référencer de l'objet courant
	 */
	public abstract Serializable reqRef();
	/**
	 * Pour fusionner l'un autre entity dans cet objet (Fonctionne comme n copie de property).<br/>
	 * Ceci est valable que les deux objets sont de même type.
	 * When merging, take care about the field flag of DB
	 * @param entity
	 */
	public abstract void doMergeWith(T entity);
	
	/**
	 * Pour réclamer une valeur de cette entité.
	 * @param attrName nom de l'attribut de l'objet.
	 * @return valeur d'attribut, null si l'attribut n'existe pas
	 */
	public final Object req(String attrName){
		return EntityAbstract.get(this, attrName);
	}	
	
	/**
	 * Retourner un map détaillé de cet entité.
	 * @param attrFilter l'ensemble de clé à éviter
	 * @throws Exception
	 */
	public final Map<String, Object> reqMapAttr(String... attrFilter) throws Exception{
		return reqMapAttr(this, attrFilter);
	}

	/**
	 * Pour renseigner un attribut d'un objet. <br/>
	 * Le type de variable de nouveau valeur doit être la même que le type de l'attribut.
	 * Une exception est levée au cas où le type de la variable n'est pas la même que celui de l'attribut.
	 * @param attrName nom de l'attribut.
	 * @param newValue nouvelle valeur tu type de l'attribut.
	 * @return Object[2]
	 * Object[0] : l'ancienne valeur; <br/>
	 * Object[1] : la nouvelle valeur; <br/>
	 * 	null : au cas ou la valeur est un json ou <br/> 
	 * l'ancienne valeur = la nouvelle valeur
	 */
	public final Object[] reqSet(String attrName, Object newValue) throws Exception{
		// Unlike the bulk setters, this propagates a missing field or a type mismatch as an
		// exception.
		return EntityAbstract.set(this, attrName, newValue);
	}
		
	/**
	 * Pour renseigner les attributs d'un objet par des paires Key (String)/Value. <br/>
	 * Le type de variable de nouveau valeur doit être la même que le type de l'attribut.
	 * Il ne fait rien au cas où le type de la variable n'est pas la même que celui de l'attribut.
	 * @param o les paires Key (String)/Value. <br/>
	 * I_ID,123, S_Name,"Hello"
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */
	public final Map<String, Object[]> reqSetAttr(Object... o) throws Exception{
		return setAttributsFromLstObj(this, o);		
	}
	
	
	/**
	 * Pour renseigner les attributs d'un objet par un Map. <br/>
	 * Le type de variable de nouveau valeur doit être la même que le type de l'attribut.
	 * Il ne fait rien au cas où le type de la variable n'est pas la même que celui de l'attribut.
	 * @param tabValue Le map des paires [attribut name]/fixe valeur
	 * @param attrFilter l'ensemble de clé à éviter
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */	
	public final Map<String, Object[]> reqSetAttrFromMap(Map<String, Object> tabValue, String... attrFilter) throws Exception{
		return setAttributsFromMap(this, tabValue, attrFilter);
	}	
	/**
	 * Pour renseigner les attributs d'un objet par un entity. <br/>
	 * Le type de variable de nouveau valeur doit être la même que le type de l'attribut.
	 * Il ne fait rien au cas où le type de la variable n'est pas la même que celui de l'attribut.
	 * @param entity l'entity pour copier les attributs de cet objet
	 * @param attrFilter l'ensemble de clé à éviter (les clés qu'on interdit de copier)
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */	
	public final Map<String, Object[]> reqSetAttrFromEntity(EntityAbstract entity, String... attrFilter) throws Exception{
		// attrFilter is applied while building the map, so it is not passed again. Fields of the
		// source that this entity does not declare, and values of an incompatible type, are
		// skipped silently.
		Map<String, Object> tabValue = reqMapAttr(entity, attrFilter);
		return setAttributsFromMap(this, tabValue);
	}
	
	/**
	 * Pour renseigner les attributs d'un objet par un Json. <br/>
	 * Le type de variable de nouveau valeur doit être la même que le type de l'attribut.
	 * Il ne fait rien au cas où le type de la variable n'est pas la même que celui de l'attribut.
	 * @param tabValue un json contenu les paires [attribut name]/fixe valeur
	 * @param attrFilter l'ensemble de clé à éviter
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */	
	public final Map<String, Object[]> reqSetAttrFromJson(JSONObject tabValue, String... attrFilter) throws Exception{
		return setAttributsFromJson(this, tabValue, attrFilter);
	}		
	/**
	 * Pour remettre la valeur d'attribut <code>I_DB_Flag</code> à 0 (valeur normale)
	 */
	public void doInitDBFlag() throws Exception{
		// Writes Integer 0. Failures such as a missing I_DB_Flag field are swallowed.
		setAttributsFromLstObj(this, ATT_NAME_I_DB_FLAG, EntityAbstract.DB_FLAG_VAL_NORMAL);
	}
	
	/**
	 * Pour réclamer une valeur d'attribut de cet objet par son nom.
	 * @param ent l'objet point d'entrée
	 * @param attrName l'attribut interrogé
	 * @return valeur d'attribut.
	 */
	private final static Object get(EntityAbstract ent, String attrName){
		try {
			@SuppressWarnings("rawtypes")
			Class 		clazz 	= ent.getClass();
			Field 		field 	= clazz.getDeclaredField(attrName);
			
			if (field == null){
				return null;
			}
			
			field.setAccessible(true);
			
			return field.get(ent);
			
		} catch (Exception e) {
			return null;
		}
	}	
	
	/**
	 * Pour changer une valeur d'attribut de cet objet par nom de l'attribut.
	 * @param ent l'objet point d'entrée
	 * @param attrName nom de l'attribut
	 * @param newValue nouvelle valeur
	 */
	private final static Object[] set(EntityAbstract ent, String attrName, Object newValue) throws Exception{
		
		@SuppressWarnings("rawtypes")
		Class 		clazz 	= ent.getClass();
		Field 		field 	= clazz.getDeclaredField(attrName);
		
		if (field == null){
			throw new Exception("Err: Cannot find field " + attrName);
		}
		
		if ((newValue instanceof JSONObject) || (newValue instanceof JSONArray)){
			return null;
		} 
		
		// Null bypasses the type check. Null written into a primitive field fails in field.set and
		// surfaces as the "Problem with data type" exception.
		if (newValue != null && !EntityAbstract.canBeAssignableFrom(field, newValue)){
			throw new Exception("Err: data type of param is not the same with one of field");
		}

		if (mode_EncodeURL && newValue != null && newValue instanceof String){
			newValue = ToolString.reqEncodeUTF8((String)newValue);
		}
		
		try {
			field.setAccessible(true);
			
			Object oldValue = field.get(ent);
			
			if (newValue != null){
				// Equality uses equals, so Integer 5 replacing Integer 5 is neither written nor
				// reported.
				if (newValue.equals(oldValue)){
					return null;
				}
				
				field.set(ent, newValue);
				
				return new Object[] {oldValue, newValue};
			}
			if (oldValue == null){
				return null;
			} 	
			
			if (oldValue.equals(newValue)){
				return null;
			}
			
			field.set(ent, newValue);
			
			return new Object[] {oldValue, newValue};			
			
		} catch (Exception e) {
			// Every reflection failure is rethrown as a plain Exception carrying only the message.
			throw new Exception("Problem with data type : "+ e.getMessage());
		}	
	}
	
	/**
	 * Pour renseigner les attributs d'un objet par les paires [key]/[val], ...
	 * @param o les paires key/value
	 * @return le map (attr name/val) (old/new) for only differences
	 */
	private final static Map<String, Object[]> setAttributsFromLstObj(EntityAbstract ent, Object... o) throws Exception{
		// An odd count throws before any field is changed. For each pair, a non-String name, a
		// missing field or a type mismatch is swallowed (printed only in debug mode), and the
		// remaining pairs still apply. Example: ("I_ID", 123, "S_Name", "Hello") makes two set
		// calls.
		if ((o.length % 2) != 0){
			throw new Exception("Error in params, the length of params must be even");
		}
		
		final Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		
		for (int i = 0; i < o.length; i+=2){
			try {
				String attName = (String)(o[i]);
				Object newValue = o[i + 1];
				
				Object[] pairValue = EntityAbstract.set(ent, attName, newValue);
				if (pairValue != null){
					tab.put(attName, pairValue);
				}
				
			} catch (Exception e) {
				if (EntityAbstract.mode_Debug){
					System.err.println(e.getMessage());
				}
			}
		}
		
		return tab;
	}
	
	/**
	 * Pour renseigner les attributs d'un objet par un MAP
	 * @param tabValue Le map des paires [attribut name]/nouveau valeur
	 * @param attrFilter l'ensemble de clé à éviter
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */
	private final static Map<String, Object[]> setAttributsFromMap(EntityAbstract ent, Map<String, Object> tabValue, String... attrFilter) throws Exception{
		// A null map throws. Names in attrFilter are skipped, and duplicates in the filter are
		// harmless.
		if (tabValue == null){
			throw new Exception("Error in params");
		}
		
		HashSet<String> dict = new HashSet<String>();
		
		if (attrFilter != null && attrFilter.length > 0){
			for (String s : attrFilter){
				dict.add(s);
			}
		}		
		
		final Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		
		for (Map.Entry<String, Object> e : tabValue.entrySet()){
			try {
				String attName = e.getKey();
				
				if (dict.contains(attName)){
					continue;
				}
				
				Object newValue = e.getValue();
				
				Object[] pairValue = EntityAbstract.set(ent, attName, newValue);
				if (pairValue != null){
					tab.put(attName, pairValue);
				}
				
			} catch (Exception ex) {
				if (EntityAbstract.mode_Debug){
					System.err.println(ex.getMessage());
				}
			}
		}
		
		return tab;
	}	
	
	
	/**
	 * Pour renseigner les attributs d'un objet par un Json
	 * @param tabValue Le map des paires [attribut name]/nouveau valeur
	 * @param attrFilter l'ensemble de clé à éviter
	 * @return 	le map<String, Object[2]> des valeurs modifiées <br/>
	 * 			avec l'attribut comme la clé du map (vide si rien n'a changé). <br/>
	 * 			Object[0] : l'ancienne valeur; <br/>
	 * 			Object[1] : la nouvelle valeur; <br/>
	 */
	@SuppressWarnings("rawtypes")
	private final Map<String, Object[]> setAttributsFromJson(EntityAbstract ent, JSONObject tabValue, String... attrFilter) throws Exception{
		if (tabValue == null){
			throw new Exception("Error in params");
		}
		
		HashSet<String> dict = new HashSet<String>();
		
		if (attrFilter != null && attrFilter.length > 0){
			for (String s : attrFilter){
				dict.add(s);
			}
		}		
		
		final Hashtable<String, Object[]> tab = new Hashtable<String, Object[]>();
		
		for (Object en : tabValue.entrySet()){
			try {
				Map.Entry e = (Map.Entry)en;
				
				String attName = (String)e.getKey();
				
				if (dict.contains(attName)){
					continue;
				}				
				
				Object newValue = e.getValue();
				
				Object[] pairValue = EntityAbstract.set(ent, attName, newValue);
				if (pairValue != null){
					tab.put(attName, pairValue);
				}
				
			} catch (Exception ex) {
				if (EntityAbstract.mode_Debug){
					System.err.println(ex.getMessage());
				}
			}
		}
		
		return tab;
	}		
	
	
	/**
	 * Pour réclamer la liste de champs (attributs) d'un type donné déclarés dans la classe de l'entity
	 * @param type type d'attribut
	 * @return la liste d'attribut de ce type
	 */
	@SuppressWarnings("rawtypes")
	protected final static List<Field> getFields(EntityAbstract ent, Class type){
		List<Field> list = new ArrayList<Field>();
		
		Class<? extends EntityAbstract> clazz = ent.getClass();
		Field[] fields = clazz.getDeclaredFields();
		
		for (Field f : fields){
			if (f.getType().isAssignableFrom(type)){
				list.add(f);
			}
		}
		
		return list;
	}
	protected final void doInitDBFlag(EntityAbstract ent) throws Exception{
		setAttributsFromLstObj(ent, EntityAbstract.ATT_NAME_I_DB_FLAG, EntityAbstract.DB_FLAG_VAL_NORMAL);	
	}	
		
	/**
	 * Wrapper fields accept only the same wrapper, so an Integer field rejects a Short. Primitive
	 * fields pass any value here. field.set then applies reflection unboxing and widening: an
	 * Integer into a long field succeeds, and a String fails with IllegalArgumentException.
	 */
	private static boolean isAssignableFrom(Field field, Object obj){
		if (field.getType().equals(Integer.class) || field.getType().equals(int.class)){
			if (obj.getClass().equals(Integer.class) || field.getType().equals(int.class)){
				return true;
			}
		} else if (field.getType().equals(Long.class) || field.getType().equals(long.class)){
			if (obj.getClass().equals(Long.class) || field.getType().equals(long.class)){
				return true;
			}			
		} else if (field.getType().equals(Short.class) || field.getType().equals(short.class)){
			if (obj.getClass().equals(Short.class) || field.getType().equals(short.class)){
				return true;
			}
		} else if (field.getType().equals(Float.class) || field.getType().equals(float.class)){
			if (obj.getClass().equals(Float.class) || field.getType().equals(float.class)){
				return true;
			}			
		} else if (field.getType().equals(Double.class) || field.getType().equals(double.class)){
			if (obj.getClass().equals(Double.class) || field.getType().equals(double.class)){
				return true;
			}			
		} else if (field.getType().equals(Character.class) || field.getType().equals(char.class)){
			if (obj.getClass().equals(Character.class) || field.getType().equals(char.class)){
				return true;
			}
		} else if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)){
			if (obj.getClass().equals(Boolean.class) || field.getType().equals(boolean.class)){
				return true;
			}
		} else if (field.getType().equals(Byte.class) || field.getType().equals(byte.class)){
			if (obj.getClass().equals(Byte.class) || field.getType().equals(byte.class)){
				return true;
			}
		}
		
		return field.getType().isAssignableFrom(obj.getClass());		
	}
	
	public static boolean canBeAssignableFrom(Field field, Object obj){
		return EntityAbstract.isAssignableFrom(field, obj);
	}
	
	/**
	 * Type codes: 1 int/short, 2 long, 3 double, 4 float, 5 byte, 6 boolean, 7 char, 0 other.
	 */
	public int reqDataType(String attrName){
		Class clazz = this.getClass();
		try {
			Field field = clazz.getDeclaredField(attrName);
			
			if (field.getType().equals(Integer.class) || field.getType().equals(int.class)){
				return 1;
			} else if (field.getType().equals(Float.class) || field.getType().equals(float.class)){
				return 4;
			} else if (field.getType().equals(Double.class) || field.getType().equals(double.class)){
				return 3;
			} else if (field.getType().equals(Character.class) || field.getType().equals(char.class)){
				return 7;
			} else if (field.getType().equals(Long.class) || field.getType().equals(long.class)){
				return 2;
			} else if (field.getType().equals(Short.class) || field.getType().equals(short.class)){
				return 1;
			} else if (field.getType().equals(Boolean.class) || field.getType().equals(boolean.class)){
				return 6;
			} else if (
					field.getType().equals(Byte.class) || field.getType().equals(byte.class)){
				return 5;
			} 
			
		} catch (NoSuchFieldException | SecurityException e) {
			e.printStackTrace();
		}
		
		return 0;
	}	
	
	/**
	 * Recursively moves from listAll into children every entity whose I_Parent equals the I_ID of
	 * ent, then repeats for each child with its O_Children list. Because matched entities leave
	 * listAll, each is attached at most once, and listAll ends holding what was not placed.
	 * Example: listAll [B(id 2, parent 1), C(id 3, parent 2)] with ent of id 1 gives children [B],
	 * B's O_Children [C], and listAll empty.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void doBuildTreeStructure(EntityAbstract ent, List<EntityAbstract> listAll, List<EntityAbstract> children){
		if (listAll == null || children == null){
			return;
		}

		// I_ID must hold a non-null Integer, since null fails on unboxing.
		int myID = (int)(EntityAbstract.get(ent, EntityAbstract.ATT_NAME_I_ID));
		
		for (EntityAbstract o : listAll){
			Object parent = EntityAbstract.get(o, EntityAbstract.ATT_NAME_I_PARENT);
			// I_Parent must be null or an Integer. Any other type throws ClassCastException.
			if (parent == null || (int)parent != myID){
				continue;
			}
			
			children.add(o);
		}
		
		if (children.size() > 0){
			// removeAll uses equals, so entries equal to a matched child are removed too.
			listAll.removeAll(children);
		} else {
			return;
		}

		
		for (EntityAbstract o : children){
			// A child whose O_Children is null returns at once, and its descendants stay in
			// listAll.
			EntityAbstract.doBuildTreeStructure(o, listAll, (List<EntityAbstract>)EntityAbstract.get(o, EntityAbstract.ATT_NAME_O_CHILDREN));
		}
	}
	
	/**
	 * Pour obtenir la table des valeurs attributs de l'entity
	 * @param entity
	 * @param attrFilter les attributs exclus de la sélection
	 * @return la table associer des valeurs attributs sauf ceux exclus dans <code>attrFilter</code>
	 * @throws Exception
	 */
	public final static Map<String, Object> reqMapAttr(EntityAbstract entity, String... attrFilter) throws Exception{
		Class clazz = entity.getClass();
		Field[] fields = clazz.getDeclaredFields();

		if (fields == null){
			return null;
		}
		
		HashSet<String> dict = new HashSet<String>();
		
		if (attrFilter != null && attrFilter.length > 0){
			for (String s : attrFilter){
				dict.add(s);
			}
		}
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		for (Field f : fields){
			String attName = f.getName();
			if (dict.contains(attName)){
				continue;
			}
			
			f.setAccessible(true);
			
			Object val = f.get(entity);
			
			map.put(f.getName(), val);
		}
		
		return map;
	}	
	
	/**
	 * Returns distinct non-null values in no particular order. Non-entity elements and entities
	 * lacking the field are skipped.
	 */
	public static Collection reqSetAttrValues(Collection listeEntities, String attrName){
		Collection rs = new HashSet();
		
		for (Object e : listeEntities){
			if (e instanceof EntityAbstract){
				Object o = ((EntityAbstract)e).req(attrName);
				if (o != null){
					rs.add(o);
				}
			}
		}
		
		return rs;
	}

	/**
	 * Pour réclamer une valeur d'attribut (int) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	public static final Integer reqInt(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);
		
		if (o instanceof Integer){
			return (Integer)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (double) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	public static final Double reqDouble(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);
		
		if (o instanceof Double){
			return (Double)o;
		}
		return null;		
	}	
	
	/**
	 * Pour réclamer une valeur d'attribut (String) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	public static final String reqStr(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);
		
		if (o != null){
			return o.toString();
		}
		return null;
	}
		
	/**
	 * Pour réclamer une valeur d'attribut (boolean) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	public static final Boolean reqBool(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);
		
		if (o instanceof Boolean){
			return (Boolean)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (Date) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	public static final Date reqDate(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);

		if (o instanceof Date){
			return (Date)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (List) de cet objet par son nom.
	 * @param ent
	 * @param attrName
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final List reqList(EntityAbstract ent, String attrName){
		Object o = EntityAbstract.get(ent, attrName);
		
		if (o instanceof List){
			return (List)o;
		}
		return null;		
	}	
	
	
	
	/**
	 * Pour réclamer une valeur d'attribut (int) de cet objet par son nom.
	 * @param attrName
	 */
	public final Integer reqInt(String attrName){
		Object o = this.get(this, attrName);
		
		if (o instanceof Integer){
			return (Integer)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (double) de cet objet par son nom.
	 * @param attrName
	 */
	public final Double reqDouble(String attrName){
		Object o = this.get(this, attrName);
		
		if (o instanceof Double){
			return (Double)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (String) de cet objet par son nom.
	 * @param attrName
	 */
	public final String reqStr(String attrName){
		Object o = this.get(this, attrName);
		
		if (o != null){
			return o.toString();
		}
		return null;
	}
		
	/**
	 * Pour réclamer une valeur d'attribut (boolean) de cet objet par son nom.
	 * @param attrName
	 */
	public final Boolean reqBool(String attrName){
		Object o = this.get(this, attrName);
		
		if (o instanceof Boolean){
			return (Boolean)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (Date) de cet objet par son nom.
	 * @param attrName
	 */
	public final Date reqDate(String attrName){
		Object o = this.get(this, attrName);
		
		if (o instanceof Date){
			return (Date)o;
		}
		return null;		
	}
	
	/**
	 * Pour réclamer une valeur d'attribut (List) de cet objet par son nom.
	 * @param attrName
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final List reqList(String attrName){
		Object o = this.get(this, attrName);
		
		if (o instanceof List){
			return (List)o;
		}
		return null;		
	}	
	
	public String toString(){
		return ToolJSON.reqJSonStringWithOnlyBasicType("obj", this);
	}
	
}
