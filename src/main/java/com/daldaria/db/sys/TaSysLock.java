/*
 * Maps one row of TA_SYS_LOCK onto a JPA entity: a generated key, a user id, two dates, a status,
 * two integer values and two text values. Instances are built empty, from an attribute map, or
 * from all nine values, which the long constructor hands to the inherited reqSetAttr as name and
 * value pairs. The static DAO, set through doSetDAO, is shared by all instances, and equality
 * depends only on the key. doMergeWith refreshes the data columns from another instance while
 * keeping this one's key and user.
 */
package com.daldaria.db.sys;

import com.daldaria.db.EntityAbstract;
import com.daldaria.db.EntityDAO;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TA_SYS_LOCK")
public class TaSysLock extends EntityAbstract<TaSysLock> {
	private static final long serialVersionUID = 1L;
	public static final String COL_I_AUT_USER = "I_Aut_User";
	public static final String COL_I_ID = "I_ID";
	
	public static final String COL_D_DATE_01 = "D_Date_01";
	public static final String COL_D_DATE_02 = "D_Date_02";
	
	public static final String COL_I_VAL_01 = "I_Val_01";
	public static final String COL_I_VAL_02 = "I_Val_02";
	public static final String COL_I_STATUS = "I_Status";
	
	public static final String COL_T_INFO_01 = "T_Info_01";
	public static final String COL_T_INFO_02 = "T_Info_02";

	public static final String ATT_I_AUT_USER = "I_Aut_User";
	public static final String ATT_I_ID = "I_ID";
	
	public static final String ATT_D_DATE_01 = "D_Date_01";
	public static final String ATT_D_DATE_02 = "D_Date_02";
	
	public static final String ATT_I_VAL_01 = "I_Val_01";
	public static final String ATT_I_VAL_02 = "I_Val_02";
	public static final String ATT_I_STATUS = "I_Status";
	
	/**
	 * These two attribute names follow the fields T_Val_01 and T_Val_02, not the columns T_Info_01
	 * and T_Info_02, so the map key for each differs from its column name.
	 */
	public static final String ATT_T_INFO_01 = "T_Val_01";
	public static final String ATT_T_INFO_02 = "T_Val_02";
	
	public static final int STAT_ACTIVE = 1;
	public static final int STAT_INACTIVE = 0;

	public static final boolean[] RIGHTS = new boolean[] { true, true, true, true, false};

	public static EntityDAO<TaSysLock> DAO;

	public static void doSetDAO(EntityDAO<TaSysLock> dbDAO) {
		DAO = dbDAO;
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = COL_I_ID, nullable = false)
	private Integer I_ID;

	@Column(name = COL_I_AUT_USER, nullable = true)
	private Integer I_Aut_User;

	@Column(name = COL_D_DATE_01, nullable = true)
	private Date D_Date_01;

	@Column(name = COL_D_DATE_02, nullable = true)
	private Date D_Date_02;

	@Column(name = COL_I_STATUS, nullable = true)
	private Integer I_Status;

	@Column(name = COL_I_VAL_01, nullable = true)
	private Integer I_Val_01;

	@Column(name = COL_I_VAL_02, nullable = true)
	private Integer I_Val_02;

	/**
	 * The field is named T_Val_01 but is stored in column T_Info_01; the same holds for T_Val_02
	 * below.
	 */
	@Column(name = COL_T_INFO_01, nullable = true)
	private String T_Val_01;

	@Column(name = COL_T_INFO_02, nullable = true)
	private String T_Val_02;

	/*******************************************************************************
	 * CONSTRUCTORS
	 ******************************************************************************/
	public TaSysLock() {
	}

	public TaSysLock(Map<String, Object> attrs) throws Exception {
		reqSetAttrFromMap(attrs);
	}

	public TaSysLock(Integer I_ID, Integer I_Aut_User, Date D_Date_01, Date D_Date_02, Integer I_Status, Integer I_Val_01, Integer I_Val_02, String T_Val_01, String T_Val_02) throws Exception {
		// Each attribute name is followed by its own value; the pairs need not follow the
		// parameter order, since each value travels with its name.
		reqSetAttr(ATT_I_AUT_USER, I_Aut_User, ATT_I_ID, I_ID, ATT_D_DATE_01, D_Date_01, ATT_D_DATE_02, D_Date_02, ATT_I_VAL_01, I_Val_01, ATT_I_VAL_02, I_Val_02, ATT_I_STATUS,
				I_Status, ATT_T_INFO_01, T_Val_01, ATT_T_INFO_02, T_Val_02);
	}

	/*******************************************************************************
	 * METHODS
	 ******************************************************************************/
	public Integer reqStatus() {
		// May be null, as the column is nullable, so comparing the result with an int such as
		// STAT_ACTIVE unboxes it and throws NullPointerException on a null status.
		return I_Status;
	}
	
	@Override
	public Serializable reqRef() {
		return I_ID;
	}

	@Override
	public void doMergeWith(TaSysLock ent) {
		if (ent == this)
			return;

		// I_ID and I_Aut_User are not copied, so the target keeps its key and its user and only
		// the dates, status, values and texts change.
		D_Date_01 = ent.D_Date_01;
		D_Date_02 = ent.D_Date_02;
		I_Status = ent.I_Status;
		I_Val_01 = ent.I_Val_01;
		I_Val_02 = ent.I_Val_02;
		T_Val_01 = ent.T_Val_01;
		T_Val_02 = ent.T_Val_02;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		// Two instances that both still have a null key compare equal, since Objects.equals(null,
		// null) is true.
		return Objects.equals(I_ID, ((TaSysLock) o).I_ID);
	}

	/**
	 * 0 while I_ID is still null.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(I_ID);
	}
}
