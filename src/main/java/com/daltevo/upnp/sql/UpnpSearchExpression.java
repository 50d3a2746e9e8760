/*
 * A node of parsed UPnP search criteria, built by parse, that tests media classes or writes an SQL
 * selection.
 */
package com.daltevo.upnp.sql;

public abstract class UpnpSearchExpression {
	
	public abstract boolean evaluateForMediaClass(String className);
	
	public abstract void writeSqlSelection(SqlSelectorWriter sw);
	
	public static UpnpSearchExpression parse(String searchCriteria) throws UpnpSearchExpressionParser.ParseException {
		return new UpnpSearchExpressionParser(searchCriteria).parse();
	}
}
