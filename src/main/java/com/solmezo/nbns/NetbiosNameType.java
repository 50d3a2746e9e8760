/*
 * Maps NetBIOS name suffix values to named constants. fromInt scans all constants in turn, so
 * declaration order does not matter. A value not listed, such as 0x10, throws
 * IllegalArgumentException rather than returning Unknown.
 */
package com.solmezo.nbns;

public enum NetbiosNameType {
	Workstation(0x00),
	MasterBrowserSuffix(1),
	Unknown2(2),
	MessengerService(3),
	Unknown4(4),
	Unknown5(5),
	RemoteAccessService(6),
	Unknown7(7),
	Unknown8(8),
	Unknown9(9),
	Unknown0A(0x0a),
	Unknown0B(0x0b),
	FileServer(0x20),
	RemoteAccessClient(33),
	DomainMasterBrowser(0x1b),
	MasterBrowser(0x1d),
	DomainControllers(0x1c),
	BrowserServiceElections(0x1e),
	Unknown(-1);

	public int toInt() {
		return intValue;
	}

	private int intValue;

	NetbiosNameType(int intValue) {
		this.intValue = intValue;
	}

	public static NetbiosNameType fromInt(int intValue) {
		for (NetbiosNameType type: NetbiosNameType.values()) {
			if (type.toInt() == intValue) {
				return type;
			}
		}
		throw new IllegalArgumentException("Invalid NetbiosNameType");
	}

}
