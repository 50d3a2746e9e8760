package com.daltevo.upnp;

/**
 * One property of a received GENA event: the state variable name and its new value.
 */
public class UpnpEventProperty {
	private final String name;
	private final String value;

	public UpnpEventProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
