/*
 * Represents a NetBIOS name as a 15-character space-padded string, an optional dotted scope and a
 * one-byte type suffix, and converts it to and from its wire form. On the wire a length byte of
 * 0x20 comes first, covering 16 bytes at two characters each. Each name byte and the type byte are
 * then split into high and low nibbles, each written as 'A' plus the nibble. The scope follows as
 * length-prefixed labels ended by a zero byte, and read and write both use the context's character
 * encoding.
 */
package com.solmezo.nbns;

import com.solmezo.nbns.io.BufferReader;
import com.solmezo.nbns.io.BufferWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NetbiosName {
	public static final String ANY_NAME = "";
	public static final String MASTER_BROWSER_NAME = "";
	public static final String WORKGROUP_NAME = "WORKGROUP";
	public static final String SMBSERVER_NAME = "*SMBSERVER     ";

	public static final int NAME_LENGTH = 15;

	public NetbiosName(String name, NetbiosNameType type) {
		this(name, null,type);
	}

	public NetbiosName(String rawName, String scope, NetbiosNameType type) {
		this.name = ensureLength(rawName);
		this.scope = scope;
		this.type = type;
	}

	/**
	 * Shorter names are padded with spaces, so "PC1" becomes "PC1" followed by twelve spaces;
	 * longer names throw IllegalArgumentException.
	 */
	private String ensureLength(String rawName) {
		if (rawName.length() > NAME_LENGTH) {
			throw new IllegalArgumentException("Illegal netbios name.");
		}
		if  (rawName.length() < NAME_LENGTH) {
			StringBuilder sb = new StringBuilder(rawName);
			while (sb.length() < NAME_LENGTH) {
				sb.append(' ');
			}
			rawName = sb.toString();
		}
		return rawName;
	}

	public String getName() {
		return name;
	}

	public String getScope() {
		return scope;
	}


	public NetbiosNameType getType() {
		return type;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(19);
		sb.append(name);
		if (scope != null) {
			sb.append('.');
			sb.append(scope);
		}
		sb.append('<');
		int tval = type.toInt();
		// Prints two hex digits of the type, so FileServer (0x20) shows as <20> and Unknown (-1)
		// as <FF>, since only the low eight bits are used.
		sb.append(HEX.charAt((tval >> 4) & 0x0F));
		sb.append(HEX.charAt(tval & 0xF));
		sb.append('>');
		return sb.toString();
	}

	/**
	 * Uses the same three fields as equals, so equal names hash alike.
	 */
	@Override
	public int hashCode() {
		int ret = name.hashCode();
		if (scope !=null) {
			ret += scope.hashCode() * 37;
		}
		ret += type.toInt() * 0x1F;

		return ret;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NetbiosName)) {
			return false;
		}
		NetbiosName o = (NetbiosName) other;
		if (!this.name.equals(o.name)) {
			return false;
		}
		return Objects.equals(this.scope, o.scope) && this.type == o.type;
	}

	/**
	 * Each byte is rebuilt from two letters, so 'E','B' gives (4 << 4) + 1 = 0x41. An unlisted
	 * type value makes fromInt throw IllegalArgumentException rather than IOException.
	 */
	public static NetbiosName read(NetbiosContext context, BufferReader reader) throws IOException {
		int len = reader.readUInt1();
		if (len != 0x20) {
			throw new IOException("Invalid format.");
		}
		byte[] nameBytes = new byte[NetbiosName.NAME_LENGTH];
		for (int i = 0; i < NetbiosName.NAME_LENGTH; ++i) {
			nameBytes[i] = (byte)(((reader.readUInt1() - 'A') << 4) + (reader.readUInt1() - 'A'));
		}
		String name = context.getConfiguration().stringFromOemBytes(nameBytes);
		NetbiosNameType type = NetbiosNameType.fromInt(((reader.readUInt1() - 'A') << 4) + (reader.readUInt1() - 'A'));
		String scope = null;
		String element = readScope(context, reader);
		if (element != null) {
			StringBuilder scopeBuilder = new StringBuilder(element);
			for (; ; ) {
				element = readScope(context, reader);
				if (element == null) {
					break;
				}
				scopeBuilder.append(".");
				scopeBuilder.append(element);
			}
			scope = scopeBuilder.toString();
		}

		return new NetbiosName(name, scope, type);
	}

	/**
	 * A zero length ends the scope and is returned as null; lengths of 0x40 or more are refused.
	 */
	private static String readScope(NetbiosContext context, BufferReader reader) throws IOException {
		int elementLength = reader.readUInt1();
		if (elementLength == 0) return null;
		if (elementLength >= 0x40) throw new IOException("Unsupported address format.");
		byte[] elementBytes = new byte[elementLength];
		for (int i = 0; i < elementLength; ++i) {
			elementBytes[i] = reader.readByte();
		}
		return context.getConfiguration().stringFromOemBytes(elementBytes);
	}

	public void write(NetbiosContext context, BufferWriter writer) {
		writer.write((byte)0x20);
		byte[] nameBytes = context.getConfiguration().getOEMBytes(name);
		int i = 0;
		while (i < nameBytes.length) {
			writer.write ((byte)(((nameBytes[i] & 0xF0) >> 4) + 'A'));
			writer.write ((byte)((nameBytes[i] & 0x0f) + 'A'));
			i ++;
		}
		// The name is already padded to 15 characters, so this loop only runs when encoding
		// produced fewer than 15 bytes. Each missing byte is written as a space, which encodes to
		// the pair 'C','A'.
		while (i < NAME_LENGTH) {
			writer.write ((byte)('A' + ((byte)(0x20 >> 4))));
			writer.write ((byte)('A' + ((byte)(0x20 & 0xF))));
			i++;
		}

		int tval = type.toInt();
		writer.write ((byte)(((tval & 0xF0)>>4) + 'A'));
		writer.write ((byte)((tval & 0xF) + 'A'));

		writeScope(context, writer);
	}

	private void writeScope(NetbiosContext context, BufferWriter writer) {
		if (scope == null || scope.length() == 0)
		{
			writer.write((byte)0x00);
		}
		else {
			String[] scopeElements = split(scope,'.');
			for (int i = 0; i < scopeElements.length;++i) {
				String element = scopeElements[i];
				byte[] bytes = context.getConfiguration().getOEMBytes(element);
				int len = bytes.length;
				// Labels longer than 0x3f bytes are cut to their first 63 bytes, so the length
				// stays below 0x40, which readScope would reject.
				if (bytes.length >= 0x40) {
					len = 0x3f;
				}
				writer.write((byte)len);
				for (int j = 0; j < len; ++j) {
					writer.write(bytes[j]);
				}
			}
			writer.write((byte)0x00);
		}
	}

	/**
	 * Keeps empty pieces, so "a..b" gives ["a", "", "b"], and a string without the delimiter gives
	 * a single element.
	 */
	private static String[] split(String s,char delimiter) {
		List<String> list = new ArrayList<>();
		int index;
		while ((index = s.indexOf(delimiter)) != -1)
		{
			list.add(s.substring(0,index));
			s = s.substring(index + 1);
		}
		list.add(s);

		return list.toArray(new String[list.size()]);
	}

	private static final String HEX = "0123456789ABCDEF";
	private String name;
	private String scope;
	private NetbiosNameType type;

	/**
	 * Strips trailing spaces only, so "PC1" plus padding returns "PC1", and an all-space name
	 * returns an empty string.
	 */
	public String getTrimmedName() {
		int i;
		for (i = name.length(); i != 0 && name.charAt(i - 1) == ' '; --i) {
		}
		return name.substring(0,i);
	}
}
