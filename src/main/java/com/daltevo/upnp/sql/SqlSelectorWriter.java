/*
 * Accumulates an SQL selection string with ? placeholders and a parallel list of bound values,
 * translating UPnP property names to columns through the FieldMap.
 */
package com.daltevo.upnp.sql;

import java.util.ArrayList;

public class SqlSelectorWriter {
	StringBuilder sb;
	ArrayList<String> parameters = new ArrayList<String>();
	FieldMap fieldMap;
	String itemClass;
	
	public SqlSelectorWriter(FieldMap fieldMap) {
		this.fieldMap = fieldMap;
		sb = new StringBuilder();
	}
	
	public SqlSelectorWriter(String itemClass) {
		this.itemClass = itemClass;
		sb = new StringBuilder();
	}
	
	public String getFieldName(String upnpName) {
		return fieldMap.getFieldName(upnpName);
	}
	
	public void append(String text) {
		sb.append(text);
	}
	
	/**
	 * If dc:title maps to TITLE, ("dc:title", "=", "x") appends TITLE=? and adds "x", keeping
	 * placeholders and getFilterParams in the same order.
	 */
	public void appendOperator(String propertyId, String op, String value) {
		sb.append(getFieldName(propertyId));
		sb.append(op);
		sb.append("?");
		parameters.add(value);
	}
	
	public boolean hasField(String upnpName) {
		return getFieldName(upnpName) != null;
	}

	public String getFilterString() {
		return sb.toString();
	}

	public String[] getFilterParams() {
		return parameters.toArray(new String[parameters.size()]);
	}	
}
