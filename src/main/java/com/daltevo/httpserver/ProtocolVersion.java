/*
 * Holds a protocol name with major and minor numbers, parses the "NAME/major.minor" form and
 * compares versions.
 */
package com.daltevo.httpserver;

/**
 * Represents a protocol version represented with protocol name,
 * major, minor values, and in string form.  Version object
 * created is immutable.
 * 
 */
public class ProtocolVersion {

	/**
	 * Shared constant that HttpResponse uses when it has to create a status line.
	 */
	public static final ProtocolVersion HTTP_1_1 = new ProtocolVersion("HTTP",1,1);
	private String protocol;
	private int majorVersion;
	private int minorVersion;

	public ProtocolVersion(String protocol, int majorVersion, int minorVersion) {
		this.protocol = protocol;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	/**
	 * For "HTTP/1.0" the result is protocol "HTTP", major 1, minor 0. "HTTP/1" has no dot and
	 * "HTTP/x.1" fails parseInt; both throw HttpBadRequestException. The protocol name itself is
	 * not checked.
	 */
	public static ProtocolVersion parse(String str) throws HttpBadRequestException {
		int slashPos = str.indexOf('/');
		if (slashPos == -1) throw new HttpBadRequestException();
		String protocol = str.substring(0,slashPos);
		int dotPos = str.indexOf('.',slashPos + 1);
		if (dotPos == -1) throw new HttpBadRequestException();
		try {
			int major = Integer.parseInt(str.substring(slashPos + 1,dotPos));
			int minor = Integer.parseInt(str.substring(dotPos + 1));
			return new ProtocolVersion(protocol,major,minor);
		} catch (NumberFormatException ex) {
			throw new HttpBadRequestException();
		}
	}

	/**
	 * Compares major numbers first, then minor numbers, and ignores the protocol name; 1.0
	 * lessEquals 1.1 is true, 2.0 lessEquals 1.9 is false.
	 */
	public boolean lessEquals(ProtocolVersion other) {
		if (this.majorVersion < other.majorVersion) return true;
		if (this.majorVersion > other.majorVersion) return false;
		if (this.minorVersion <= other.minorVersion) return true;
		return false;
	}

	public String getProtocol() {
		return protocol;
	}

	public int getMajor() {
		return majorVersion;
	}

	public int getMinor() {
		return minorVersion;
	}

	@Override
	public String toString() {
		return protocol+"/"+majorVersion+"."+minorVersion;
	}
	
}
