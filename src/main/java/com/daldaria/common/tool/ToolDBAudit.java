package com.daldaria.common.tool;

import com.daldaria.db.EntityAbstract;

/**
 * Audit trail of entity writes, kept in the server log.
 */
public class ToolDBAudit {

	/**
	 * Writes one audit entry through ToolLogServer.
	 *
	 * @param mode 1 add, 2 modify, 3 delete
	 */
	public static void doLog(Integer idUser, Integer tabId, Integer idLine, int mode, EntityAbstract entity, Object... values) {
		ToolLogServer.doLogInf("DBAudit|user=" + idUser + "|tab=" + tabId + "|line=" + idLine + "|mode=" + mode + "|entity="
				+ ToolJSON.reqJSonString(entity) + "|values=" + ToolJSON.reqJSonString((Object) values));
	}
}
