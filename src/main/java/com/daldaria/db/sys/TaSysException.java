/*
 * Maps one row of TA_SYS_EXCEPTION onto a JPA entity: a generated integer key, an optional user
 * id, a date and four free text columns. The only public constructor fills the fields from an
 * attribute map through the inherited reqSetAttrFromMap, then calls doInitDBFlag. Loading and
 * saving go through the static DAO, which has to be installed with doSetDAO first. Identity rests
 * on the key alone, and doMergeWith copies every other column from another instance.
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

/**
 * The persistent class for the ta_sys_exception database table.
 * 
 */
@Entity
@Table(name = "TA_SYS_EXCEPTION")
public class TaSysException extends EntityAbstract<TaSysException> {
	private static final long serialVersionUID = 1L;
	public static final String COL_I_ID = "I_ID";
	public static final String COL_I_AUT_USER = "I_Aut_User";
	public static final String COL_D_DATE = "D_Date";
	public static final String COL_T_INFO_01 = "T_Info_01";
	public static final String COL_T_INFO_02 = "T_Info_02";
	public static final String COL_T_INFO_03 = "T_Info_03";
	public static final String COL_T_INFO_04 = "T_Info_04";

	public static final String ATT_I_ID = "I_ID";
	public static final String ATT_I_AUT_USER = "I_Aut_User";
	public static final String ATT_D_DATE = "D_Date";
	public static final String ATT_T_INFO_01 = "T_Info_01";
	public static final String ATT_T_INFO_02 = "T_Info_02";
	public static final String ATT_T_INFO_03 = "T_Info_03";
	public static final String ATT_T_INFO_04 = "T_Info_04";

	private final static boolean[] RIGHTS = new boolean[] { true, true, true, true, false};
	private final static boolean[] HISTORY = new boolean[] { false, false, false };

	/**
	 * One DAO for the whole class, shared by every instance; it stays null until doSetDAO is
	 * called.
	 */
	public static EntityDAO<TaSysException> DAO;

	public static void doSetDAO(EntityDAO<TaSysException> dbDAO) {
		DAO = dbDAO;
	}

	/**
	 * With IDENTITY the database fills the key during the insert, so its value is known only after
	 * the row is written.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = COL_I_ID, nullable = false)
	private Integer I_ID;

	@Column(name = COL_I_AUT_USER, nullable = true)
	private Integer I_Aut_User;

	@Column(name = COL_D_DATE, nullable = true)
	private Date D_Date;
	
	@Column(name = COL_T_INFO_01, nullable = true)
	private String T_Info_01;

	@Column(name = COL_T_INFO_02, nullable = true)
	private String T_Info_02;

	@Column(name = COL_T_INFO_03, nullable = true)
	private String T_Info_03;

	@Column(name = COL_T_INFO_04, nullable = true)
	private String T_Info_04;

	/*******************************************************************************
	 * CONSTRUCTORS
	 ******************************************************************************/
	private TaSysException() {
	}

	public TaSysException(Map<String, Object> attrs) throws Exception {
		reqSetAttrFromMap(attrs);
		doInitDBFlag();
	}

	@Override
	public Serializable reqRef() {
		return I_ID;
	}

	@Override
	public void doMergeWith(TaSysException ent) {
		if (ent == this)
			return;

		// I_ID is left out, so the target keeps its own key and its equals and hashCode results do
		// not change.
		I_Aut_User = ent.I_Aut_User;
		D_Date = ent.D_Date;
		T_Info_01 = ent.T_Info_01;
		T_Info_02 = ent.T_Info_02;
		T_Info_03 = ent.T_Info_03;
		T_Info_04 = ent.T_Info_04;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		// Two instances that both still have a null key compare equal, since Objects.equals(null,
		// null) is true.
		return Objects.equals(I_ID, ((TaSysException) o).I_ID);
	}

	/**
	 * 0 until the database has assigned the identity value.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(I_ID);
	}
}
