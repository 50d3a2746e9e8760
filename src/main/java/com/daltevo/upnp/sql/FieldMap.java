/*
 * Maps UPnP property names to database column names for one DIDL type, keyed by the UPnP name, so
 * getFieldName gives the column or null for an unmapped property.
 */
package com.daltevo.upnp.sql;

import java.util.HashMap;

public class FieldMap {
	private String didlType;

	HashMap<String, FieldEntry> fieldMap = new HashMap<String, FieldEntry>();
	
	public FieldMap(String didlType) {
		this.didlType = didlType;
	}

	public String getDidlType() {
		return didlType;
	}
	
	/**
	 * A second call with the same upnpName replaces the earlier entry.
	 */
	public void addField(String upnpName, String fieldName, boolean id) {
		FieldEntry fe = new FieldEntry(fieldName, upnpName, id);
		fieldMap.put(upnpName, fe);
	}
	
	public void addField(String upnpName, String fieldName) {
		addField(upnpName, fieldName, false);
	}

	public String getFieldName(String upnpName) {
		FieldEntry e = fieldMap.get(upnpName);
		if (e != null) return e.fieldName; else return null;
	}
	
	/**
	 * Inner, non-static class, so each entry keeps a reference to its FieldMap.
	 */
	public class FieldEntry
	{
		public FieldEntry(String fieldName, String upnpName, boolean id) {
			this.fieldName = fieldName; this.upnpName = upnpName; this.id = id;
		}
		private String fieldName;
    	private String upnpName;
    	private boolean id;
		public String getFieldName() {
			return fieldName;
		}
		public String getUpnpName() {
			return upnpName;
		}
		public boolean isID() { return id; }
    }
}
