/*
 * Flattens a collection of records into positional value holders. Each reqCollection overload
 * walks a source collection, either a JSON array parsed from a string or a list of EntityAbstract
 * objects. For each non-null record it reads the given field names, in order, into slots val01 to
 * val19. Every holder also carries nbEnt, the size of the whole source collection. Callers read
 * values back by position through the getters, so the order of the names passed in decides which
 * getter returns which field.
 */
package com.daldaria.db;

import com.daldaria.common.tool.ToolJSON;
import com.daldaria.data.json.JSONArray;
import com.daldaria.data.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class EntityGeneric {
	/**
	 * The nineteen slots are positional: valNN holds the value read for the NN-th field name
	 * passed to reqCollection, and it stays null if fewer names were given.
	 */
	private Object val01;
	private Object val02;
	private Object val03;
	private Object val04;
	private Object val05;
	private Object val06;
	private Object val07;
	private Object val08;
	private Object val09;
	private Object val10;
	private Object val11;
	private Object val12;
	private Object val13;
	private Object val14;
	private Object val15;
	private Object val16;
	private Object val17;
	private Object val18;
	private Object val19;
	/**
	 * Set by reqCollection to the size of the source collection, not the size of the returned
	 * list, so it also counts records that were null or were skipped after failing.
	 */
	private Object nbEnt;

	public Object getNbEnt() {
		return nbEnt;
	}

	public void setNbEnt(Object nbEnt) {
		this.nbEnt = nbEnt;
	}

	public Object getVal06() {
		return val06;
	}

	public void setVal06(Object val06) {
		this.val06 = val06;
	}

	public Object getVal07() {
		return val07;
	}

	public void setVal07(Object val07) {
		this.val07 = val07;
	}

	public Object getVal08() {
		return val08;
	}

	public void setVal08(Object val08) {
		this.val08 = val08;
	}

	public Object getVal09() {
		return val09;
	}

	public void setVal09(Object val09) {
		this.val09 = val09;
	}

	public Object getVal01() {
		return val01;
	}

	public void setVal01(Object val01) {
		this.val01 = val01;
	}

	public Object getVal02() {
		return val02;
	}

	public void setVal02(Object val02) {
		this.val02 = val02;
	}

	public Object getVal03() {
		return val03;
	}

	public void setVal03(Object val03) {
		this.val03 = val03;
	}

	public Object getVal04() {
		return val04;
	}

	public void setVal04(Object val04) {
		this.val04 = val04;
	}

	public Object getVal05() {
		return val05;
	}

	public void setVal05(Object val05) {
		this.val05 = val05;
	}

	public Object getVal10() {
		return val10;
	}

	public void setVal10(Object val10) {
		this.val10 = val10;
	}

	public Object getVal11() {
		return val11;
	}

	public void setVal11(Object val11) {
		this.val11 = val11;
	}

	public Object getVal12() {
		return val12;
	}

	public void setVal12(Object val12) {
		this.val12 = val12;
	}

	public Object getVal13() {
		return val13;
	}

	public void setVal13(Object val13) {
		this.val13 = val13;
	}

	public Object getVal14() {
		return val14;
	}

	public void setVal14(Object val14) {
		this.val14 = val14;
	}

	public Object getVal15() {
		return val15;
	}

	public void setVal15(Object val15) {
		this.val15 = val15;
	}

	public Object getVal16() {
		return val16;
	}

	public void setVal16(Object val16) {
		this.val16 = val16;
	}

	public Object getVal17() {
		return val17;
	}

	public void setVal17(Object val17) {
		this.val17 = val17;
	}

	public Object getVal18() {
		return val18;
	}

	public void setVal18(Object val18) {
		this.val18 = val18;
	}

	public Object getVal19() {
		return val19;
	}

	public void setVal19(Object val19) {
		this.val19 = val19;
	}

	/**
	 * Parses jsonStr into an array and builds one holder per JSON object. It returns null only
	 * when the parse gives no array, and an empty list when the array is empty. Example: an array
	 * of three objects with one null entry gives a list of two holders, each with nbEnt 3.
	 */
	public static List<EntityGeneric> reqCollection(String jsonStr, String... fieldName) {
		JSONArray jArray = ToolJSON.reqJSonArrayFromString(jsonStr);
		if (jArray == null) {
			return null;
		}
		List<EntityGeneric> forms = new ArrayList<EntityGeneric>();
		// Read once before the loop so that every holder gets the same total, including the
		// entries that are later skipped.
		int nbEnt = jArray.size();
		for (int i = 0; i < jArray.size(); i++) {
			// Any exception while handling one element, from the cast or from reading a field, is
			// swallowed, so that element is left out and the rest still convert. A holder is added
			// only after all its fields have been read.
			try {
				// An element that is not a JSONObject makes this cast throw, so that element is
				// dropped.
				JSONObject js = (JSONObject) jArray.get(i);
				if (js != null) {
					EntityGeneric ent = new EntityGeneric();
					// Field index i fills slot val(i+1), so index 0 fills val01; names past the
					// nineteenth reach the default branch and are ignored. If fieldName itself is
					// null, reading its length throws inside the try, so every element is dropped
					// and the list comes back empty.
					for (int field = 0; field < fieldName.length; field++) {
						switch (field) {
						case 0:
							ent.val01 = js.get(fieldName[field]);
							break;
						case 1:
							ent.val02 = js.get(fieldName[field]);
							break;
						case 2:
							ent.val03 = js.get(fieldName[field]);
							break;
						case 3:
							ent.val04 = js.get(fieldName[field]);
							break;
						case 4:
							ent.val05 = js.get(fieldName[field]);
							break;
						case 5:
							ent.val06 = js.get(fieldName[field]);
							break;
						case 6:
							ent.val07 = js.get(fieldName[field]);
							break;
						case 7:
							ent.val08 = js.get(fieldName[field]);
							break;
						case 8:
							ent.val09 = js.get(fieldName[field]);
							break;
						case 9:
							ent.val10 = js.get(fieldName[field]);
							break;
						case 10:
							ent.val11 = js.get(fieldName[field]);
							break;
						case 11:
							ent.val12 = js.get(fieldName[field]);
							break;
						case 12:
							ent.val13 = js.get(fieldName[field]);
							break;
						case 13:
							ent.val14 = js.get(fieldName[field]);
							break;
						case 14:
							ent.val15 = js.get(fieldName[field]);
							break;
						case 15:
							ent.val16 = js.get(fieldName[field]);
							break;
						case 16:
							ent.val17 = js.get(fieldName[field]);
							break;
						case 17:
							ent.val18 = js.get(fieldName[field]);
							break;
						case 18:
							ent.val19 = js.get(fieldName[field]);
							break;
						default:
							break;
						}
					}
					// The int is boxed to an Integer, so getNbEnt returns an Integer here.
					ent.nbEnt = nbEnt;
					forms.add(ent);
				}
			} catch (Exception e) {
			}
		}
		return forms;
	}

	/**
	 * Same conversion for an in-memory list: each element must be an EntityAbstract, and each
	 * field value comes from its req method called with the name. A null lst returns null.
	 * Elements of another type fail the cast and are skipped without error, and so are elements
	 * whose req call throws.
	 */
	public static List<EntityGeneric> reqCollection(List lst, String... fieldName) {
		if (lst == null) {
			return null;
		}
		List<EntityGeneric> forms = new ArrayList<EntityGeneric>();
		// Counts every element, including null ones and ones of another type, which produce no
		// holder.
		int nbEnt = lst.size();
		for (int i = 0; i < lst.size(); i++) {
			try {
				EntityAbstract js = (EntityAbstract) lst.get(i);
				if (js != null) {
					EntityGeneric ent = new EntityGeneric();
					for (int field = 0; field < fieldName.length; field++) {
						switch (field) {
						case 0:
							ent.val01 = js.req(fieldName[field]);
							break;
						case 1:
							ent.val02 = js.req(fieldName[field]);
							break;
						case 2:
							ent.val03 = js.req(fieldName[field]);
							break;
						case 3:
							ent.val04 = js.req(fieldName[field]);
							break;
						case 4:
							ent.val05 = js.req(fieldName[field]);
							break;
						case 5:
							ent.val06 = js.req(fieldName[field]);
							break;
						case 6:
							ent.val07 = js.req(fieldName[field]);
							break;
						case 7:
							ent.val08 = js.req(fieldName[field]);
							break;
						case 8:
							ent.val09 = js.req(fieldName[field]);
							break;
						case 9:
							ent.val10 = js.req(fieldName[field]);
							break;
						case 10:
							ent.val11 = js.req(fieldName[field]);
							break;
						case 11:
							ent.val12 = js.req(fieldName[field]);
							break;
						case 12:
							ent.val13 = js.req(fieldName[field]);
							break;
						case 13:
							ent.val14 = js.req(fieldName[field]);
							break;
						case 14:
							ent.val15 = js.req(fieldName[field]);
							break;
						case 15:
							ent.val16 = js.req(fieldName[field]);
							break;
						case 16:
							ent.val17 = js.req(fieldName[field]);
							break;
						case 17:
							ent.val18 = js.req(fieldName[field]);
							break;
						case 18:
							ent.val19 = js.req(fieldName[field]);
							break;
						default:
							break;
						}
					}
					ent.nbEnt = nbEnt;
					forms.add(ent);
				}
			} catch (Exception e) {
			}
		}
		return forms;
	}

}
