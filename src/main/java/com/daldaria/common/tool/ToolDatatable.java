package com.daldaria.common.tool;

import com.daldaria.data.json.JSONObject;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ToolDatatable {
	
	/**
	 * Extract data from datatable structure input with the column option
	 * @param request request from AJAX
	 * @param paramName name of the parameter data table
	 * @param mapCol mapping between the name of the property in JSON (from HTML table) and the name in the query of request
	 * @return Object[] {Set<String> keywords to find, Integer beginDisplay, Integer nbDisplay, Integer colToSort, Integer sortOption, Integer searchOpt, Set<String> searchOptCol}
	 */
	public static Object[] reqDataTableOption(HttpServletRequest request, String paramName, Hashtable<String, Integer> mapCol){
		String dataTableParam = request.getParameter(paramName);
		JSONObject dataTableParams = null;
		// The parameter is handed on as the wrapper object, so its JSON must itself contain
		// "dataTableParam". A missing parameter passes null and the call below throws.
		if(dataTableParam != null){
			dataTableParams = ToolJSON.reqJSonFromString(dataTableParam);
		}
		return ToolDatatable.reqDataTableOption(dataTableParams, mapCol);
	}
	
	/**
	 * Extract data from datatable structure input with the column option
	 * @param request request from AJAX
	 * @param mapCol mapping between the name of the property in JSON (from HTML table) and the name in the query of request
	 * @return Object[] {Set<String> keywords to find, Integer beginDisplay, Integer nbDisplay, Integer colToSort, Integer sortOption, Integer searchOpt, Set<String> searchOptCol}
	 */
	public static Object[] reqDataTableOption(HttpServletRequest request, Hashtable<String, Integer> mapCol){
		String dataTableParam = request.getParameter("dataTableParam");
		JSONObject dataTableParams = null;
		if(dataTableParam != null){
			dataTableParams = ToolJSON.reqJSonFromString(dataTableParam);
		}
		return ToolDatatable.reqDataTableOption(dataTableParams, mapCol);
	}
	
	
	/**
	 * Extract the option for displaying the data from the parameter
	 * @param json object holding the datatable parameters as a JSON string under "dataTableParam"
	 * @param mapCol mapping between the name of the property in JSON (from HTML table) and the name in the query of request
	 * @return Object[] {Set<String> keywords to find, Integer beginDisplay, Integer nbDisplay, Integer colToSort, Integer sortOption, Integer searchOpt, Set<String> searchOptCol}
	 */
	public static Object[] reqDataTableOption(JSONObject json, Hashtable<String, Integer> mapCol){
		// Only slots 0 to 6 are filled; slot 0 stays null when sSearch is absent.
		Object[] res = new Object[10];
		
		// get the parameters
		String strParam = (String) json.get("dataTableParam");
		JSONObject dataTableParams = null;
		if(strParam != null){
			dataTableParams = ToolJSON.reqJSonFromString(strParam);
		}
		Set<String> setKey = ToolData.reqSetStr(dataTableParams, "sSearch", null);
		
		if(setKey != null){
			Set<String> keyword = new HashSet<String>();
			for(String s : setKey){
				// Each keyword becomes a lowercased LIKE pattern. A '+' or '$' next to either end
				// removes that wildcard, so "+abc" gives "abc%", "abc$" gives "%abc" and "abc"
				// gives "%abc%". The replacement hits every occurrence in the text.
				s = new StringBuilder("%").append(s).append("%").toString();
				s = s.replace("%+", "");
				s = s.replace("+%", "");
				s = s.replace("%$", "");
				s = s.replace("$%", "");
				keyword.add(s.toLowerCase());
			}
			res[0] = keyword;
		}
		
		// These keys are required. Each must be present and hold a Long, or the unboxing cast
		// throws. Values beyond int range are truncated by the (int) casts when the result is
		// filled.
		long beginDisplay = (long)dataTableParams.get("iDisplayStart");
		long nbDisplay = (long)dataTableParams.get("iDisplayLength");
		String colNames = (String)dataTableParams.get("sColumns");
		long colToS = (long)dataTableParams.get("iSortCol_0");
		Integer colToSort=(int)colToS;
		long sortOption = 0;
		String tmp = (String)dataTableParams.get("sSortDir_0");
		// sSortDir_0 is required; "desc" gives 1 and any other value gives ascending 0.
		if(tmp.equals("desc")){
			sortOption = 1;
		}
		String searchOpt = (String)dataTableParams.get("searchOpt");		
		// A missing or non-numeric searchOpt leaves -1.
		int sOpt = -1;
		try{
			sOpt = Integer.parseInt(searchOpt);
		}catch(Exception e){}
		
		if(colNames != null){
			String[] lst = colNames.split(",");
			int idx = colToSort.intValue();
			// The sort index selects a name in the comma-separated sColumns, which is mapped
			// through mapCol. An index out of range or a name missing from mapCol gives column 0.
			// With mapCol null the raw index is kept, as it is when sColumns is absent.
			if(idx >= 0 && idx < lst.length){
				String colN = lst[idx];
				if(mapCol != null)
					colToSort = mapCol.get(colN);
			}else{
				colToSort = null;
			}
			if(colToSort == null)
				colToSort = 0;
		}
		
		Set<String> searchOptCol = ToolData.reqSetStr(dataTableParams, "searchOptCol", null);
		
		res[1] = (int)beginDisplay;
		res[2] = (int)nbDisplay;
		res[3] = colToSort;
		res[4] = (int)sortOption;
		res[5] = sOpt;
		res[6] = searchOptCol;
		
		return res;
	}
	
	/**
	 * Extract the option for displaying the data from the parameter
	 * @param json object holding the datatable parameters as a JSON string under "dataTableParam"
	 * @param mapCol mapping between the name of the property in JSON (from HTML table) and the name in the query of request
	 * @return Object[] {search values, Integer beginDisplay, Integer nbDisplay, String colNameSort, Integer sortOption, Set<String> searchOptCol, String searchOptOperator}
	 */
	public static Object[] reqDataTableOptionJSNameToDBName(JSONObject json, Hashtable<String, String> mapCol){
		Object[] res = new Object[10];
		
		// get the parameters
		String strParam = (String) json.get("dataTableParam");
		JSONObject dataTableParams = null;
		if(strParam != null){
			dataTableParams = ToolJSON.reqJSonFromString(strParam);
		}
		
		long beginDisplay = (long)dataTableParams.get("iDisplayStart");
		long nbDisplay = (long)dataTableParams.get("iDisplayLength");
		String colNames = (String)dataTableParams.get("sColumns");
		long colToS = (long)dataTableParams.get("iSortCol_0");
		Integer colToSort=(int)colToS;
		String colNameSort="";
		long sortOption = 0;
		String tmp = (String)dataTableParams.get("sSortDir_0");
		if(tmp.equals("desc")){
			sortOption = 1;
		}
		String searchOpt = (String)dataTableParams.get("searchOpt");		
		int sOpt = -1;
		try{
			sOpt = Integer.parseInt(searchOpt);
		}catch(Exception e){}
		
		// Here the sort column is returned by name. It is "" when sColumns is absent or mapCol is
		// null, and null when the index is out of range or the name is unmapped.
		if(colNames != null){
			String[] lst = colNames.split(",");
			int idx = colToSort.intValue();
			if(idx >= 0 && idx < lst.length){
				String colN = lst[idx];
				if(mapCol != null)
					colNameSort = mapCol.get(colN);
			}else{
				colNameSort = null;
			}
			if(colNameSort == null)
				colNameSort = null;
		}
		Set<String> searchOptCol = ToolData.reqSetStr(dataTableParams, "searchOptCol", null);
		
		String searchOptOpe = ToolData.reqStr(dataTableParams, "searchOptOperator", "like");
		// get the type of operator
		if(searchOptOpe == null || searchOptOpe.equals("like")){
			Set<String> setKey = ToolData.reqSetStr(dataTableParams, "sSearch", null);
			if(setKey != null){
				Set<String> keyword = new HashSet<String>();
				for(String s : setKey){
					s = new StringBuilder("%").append(s).append("%").toString();
					s = s.replace("%+", "");
					s = s.replace("+%", "");
					s = s.replace("%$", "");
					s = s.replace("$%", "");
					keyword.add(s.toLowerCase());
				}
				res[0] = keyword;
			}
		}else if(searchOptOpe.equals("in")){
			res[0] = ToolData.reqSetStr(dataTableParams, "sSearch", null);
		}else if(searchOptOpe.equals("between")){
			res[0] = ToolData.reqListStr(dataTableParams, "sSearch", "#$", null);	// the bounds are separated by '#' or '$'
		}
		
		res[1] = (int)beginDisplay;
		res[2] = (int)nbDisplay;
		res[3] = colNameSort;
		res[4] = (int)sortOption;
		res[5] = searchOptCol;
		res[6] = searchOptOpe;
		
		return res;
	}
}
