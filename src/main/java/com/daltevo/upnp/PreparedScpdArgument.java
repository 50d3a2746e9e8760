/*
 * Pairs an action argument's name, direction and DIDL flag with a converter chosen from its data
 * type, which turns values to and from their string form. The constructor picks one anonymous
 * ArgumentConverter per supported type and throws for any other. ToString and FromString only
 * delegate to that converter. Date and time types share the static SimpleDateFormat instances, and
 * bin.hex decoding relies on ToNibble.
 */
package com.daltevo.upnp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class PreparedScpdArgument {
	public String name;
	public UpnpScpdActionArgumentDirection direction;
	public UpnpScpdDataType dataType;
	public boolean isDidl;
	
	/**
	 * The formats are fixed to Locale.US so digits and separators do not follow the device locale;
	 * the Z pattern writes offsets such as +0100.
	 */
	public static SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public static SimpleDateFormat ISO8601DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	public static SimpleDateFormat ISO8601DATETIMETZFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	public static SimpleDateFormat ISO8601TIMEFORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);
	public static SimpleDateFormat ISO8601TIMETZFORMAT = new SimpleDateFormat("HH:mm:ssZ", Locale.US);

	private ArgumentConverter converter;
	
	public PreparedScpdArgument(UpnpScpdDataType dataType, String name, UpnpScpdActionArgumentDirection direction) {
		this(dataType);
		this.name = name;
		this.direction = direction;
	}

	public PreparedScpdArgument(UpnpScpdDataType dataType) {
		// default comes first but still runs only for types not listed below; each listed case
		// sets converter and breaks.
		switch (dataType) {
			default:
				throw new RuntimeException("Unsupported argument data type.");
			case StringType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return (String) value;
					}
					
					public Object FromString(String str) {
						return str;
					}
				};
				break;
			// UI1 and UI2 values are read into an Integer, which holds their whole unsigned range.
			case UI1Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}
					
					public Object FromString(String str) {
						return Integer.parseInt(str);
					}
				};
				break;
			case UI2Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}
					
					public Object FromString(String str) {
						return Integer.parseInt(str);
					}
				};
				break;
			case UI4Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						// Masking keeps the low 32 bits as unsigned, so an Integer −1 is written
						// as 4294967295.
						long unsignedValue = ((Number) value).longValue() & 0xFFFFFFFFL;
						return Long.valueOf(unsignedValue).toString();
					}
					
					public Object FromString(String str) {
						// Parsing through long accepts values above Integer.MAX_VALUE and keeps
						// their low 32 bits, so 4294967295 comes back as −1.
						return (int) Long.parseLong(str);
					}
				};
				break;
			case I1Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}
					
					public Object FromString(String str) {
						// Narrowed to byte, so only the low 8 bits of the parsed value are kept.
						return (byte) Integer.parseInt(str);
					}
				};
				break;
			case I2Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}
					
					public Object FromString(String str) {
						return (short) Integer.parseInt(str);
					}
				};
				break;
			case I4Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						// Unlike the other integer types, this cast needs an Integer value rather
						// than any Number.
						return ((Integer) value).toString();
					}
					
					public Object FromString(String str) {
						return Integer.parseInt(str);
					}
				};
				break;
			case DateType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ISO8601DATEFORMAT.format((Date) value);
					}
					
					public Object FromString(String str) throws ParseException {
						// parseObject returns a Date and throws ParseException on text it cannot
						// parse.
						return ISO8601DATEFORMAT.parseObject(str);
					}
				};
				break;
			case DateTimeType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ISO8601DATETIMEFORMAT.format((Date) value);
					}

					public Object FromString(String str) throws ParseException {
						return ISO8601DATETIMEFORMAT.parseObject(str);
					}
				};
				break;
			case DateTimeTzType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ISO8601DATETIMETZFORMAT.format((Date) value);
					}

					public Object FromString(String str) throws ParseException {
						return ISO8601DATETIMETZFORMAT.parseObject(str);
					}
				};
				break;
			case TimeType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ISO8601TIMEFORMAT.format((Date) value);
					}

					public Object FromString(String str) throws ParseException {
						return ISO8601TIMEFORMAT.parseObject(str);
					}
				};
				break;
			case TimeTzType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ISO8601TIMETZFORMAT.format((Date) value);
					}

					public Object FromString(String str) throws ParseException {
						return ISO8601TIMETZFORMAT.parseObject(str);
					}
				};
				break;
			case NumberType:
			case R8Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}

					public Object FromString(String str) throws ParseException {
						return Double.parseDouble(str);
					}
				};
				break;
			case FloatType:
			case R4Type:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((Number) value).toString();
					}

					public Object FromString(String str) throws ParseException {
						return Float.parseFloat(str);
					}
				};
				break;
			case BooleanType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						// Booleans are written as 1 or 0. When reading, only the exact string 1
						// gives true, so true, yes or anything else gives false.
						return ((Boolean) value) ? "1" : "0";
					}

					public Object FromString(String str) throws ParseException {
						return str.equals("1");
					}
				};
				break;
			case UuidType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return ((UUID) value).toString();
					}
					
					public Object FromString(String str) throws ParseException {
						// UUID.fromString signals malformed text with IllegalArgumentException,
						// not ParseException.
						return UUID.fromString(str);
					}
				};
				break;
			case UriType:
				this.converter = new ArgumentConverter() {
					public String ToString(Object value) {
						return (String) value;
					}
					
					public Object FromString(String str) throws ParseException {
						return str;
					}
				};
				break;
			case BinHexType:
				this.converter = new ArgumentConverter() {
					// Lower-case digits, so output is always lower case, while ToNibble accepts
					// either case on input.
					static final String hex = "0123456789abcdef";
					
					public String ToString(Object value) {
						byte[] bytes = (byte[]) value;
						StringBuilder sb = new StringBuilder(bytes.length * 2);
						
						for (int i = 0; i < bytes.length; i++) {
							// The high nibble comes first, so byte 0xA5 gives a then 5; the mask
							// drops the sign bits that shifting a negative byte brings in.
							sb.append(hex.charAt((bytes[i] >> 4) & 0x0F));
							sb.append(hex.charAt(bytes[i] & 0x0F));
						}
						
						return sb.toString();
					}
					
					public Object FromString(String str) throws ParseException {
						// Two characters make one byte; with an odd length the trailing character
						// is ignored, since length / 2 rounds down.
						byte[] bytes = new byte[str.length() / 2];
						
						for (int i = 0, j = 0; i < bytes.length;) {
							char c1 = str.charAt(j++);
							char c2 = str.charAt(j++);
							// For example, "3f" gives 3 × 16 + 15 = 63.
							bytes[i++] = (byte) (ToNibble(c1) * 0x10 + ToNibble(c2));
						}
						
						return bytes;
					}
				};
				break;
		}
	}

	/**
	 * Maps one hex digit of either case to 0–15, and throws ParseException for any other
	 * character.
	 */
	static byte ToNibble(char c) throws ParseException {
		byte n;

		if (c >= '0' && c <= '9')
			n = (byte) (c - '0');
		else if (c >= 'a' && c <= 'f')
			n = (byte) (c - 'a' + 10);
		else if (c >= 'A' && c <= 'F')
			n = (byte) (c - 'A' + 10);
		else
			throw new ParseException("Invalid hex string.", 0);

		return n;
	}
	
	/**
	 * The value must have the type this argument's converter casts to; any other type throws
	 * ClassCastException.
	 */
	public String ToString(Object value) {
		return converter.ToString(value);
	}
	
	public Object FromString(String str) throws ParseException {
		return converter.FromString(str);
	}
	
	/**
	 * One implementation per data type, created in the constructor and held in converter.
	 */
	static abstract class ArgumentConverter {
		public abstract String ToString(Object value);
		
		public abstract Object FromString(String str) throws ParseException;
	}

}
