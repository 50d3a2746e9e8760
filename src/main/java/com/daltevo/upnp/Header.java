package com.daltevo.upnp;

/**
 * One HTTP header field: a name and its value. Used by the http server's requests and responses
 * and for the extra headers of UPnP SOAP requests.
 */
public class Header {
	private final String name;
	private final String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Parse a header line of the form "Name: value". The name is trimmed, the value loses its
	 * leading and trailing white space. A line without a colon gives the whole line as the name
	 * and an empty value.
	 */
	public static Header parse(String line) {
		int colon = line.indexOf(':');
		if (colon < 0)
			return new Header(line.trim(), "");
		return new Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}

	@Override
	public String toString() {
		return name + ": " + value;
	}
}
