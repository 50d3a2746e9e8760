/*
 * Converts UPnP action argument values between their text form and Java objects, with one
 * conversion per SCPD data type. The constructor picks one ArgumentConverter from the data type,
 * and the public ToString and FromString methods pass every call to it, so an instance handles one
 * type for its whole life. The caller fills in the name and direction fields after construction.
 * Date and time types share the static SimpleDateFormat fields declared here, and hex decoding
 * relies on ToNibble.
 */
package com.daltevo.twoplayer.Upnp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class PreparedScpdArgument
{
    public String name;
    public UpnpScpdActionArgumentDirection direction;
    public UpnpScpdDataType dataType;

    /**
     * Each date or time converter shares one of these formats across all instances; patterns
     * without Z carry no zone offset, so they read and write in the JVM default time zone.
     */
    public static SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat ISO8601DATETIMEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Z writes the offset as a sign plus four digits, such as +0200, with no colon.
     */
    public static SimpleDateFormat ISO8601DATETIMETZFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static SimpleDateFormat ISO8601TIMEFORMAT = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat ISO8601TIMETZFORMAT = new SimpleDateFormat("HH:mm:ssZ");

    /**
     * Set once by the constructor; unsupported types throw before it returns, so a constructed
     * instance always has a converter.
     */
    private ArgumentConverter converter;

    /**
     * Holds both conversions for one data type; ToString expects the Java class that the matching
     * FromString produces, or a compatible Number.
     */
    static abstract class ArgumentConverter
    {
        public abstract String ToString(Object argument);
        public abstract Object FromString(String argument) throws ParseException;
    }

    // convert a hex digit to its value.
    static byte ToNibble(char c) throws ParseException
    {
        // Both letter cases are accepted, so 'B' and 'b' both give 11; any other character fails
        // with error offset 0 rather than its position in the string.
        byte b;
        if (c >= '0' && c <= '9')
            b = (byte)(c - '0');
        else if (c >= 'a' && c <= 'f')
            b = (byte)(c - 'a' + 10);
        else if (c >= 'A' && c <= 'F')
            b = (byte)(c - 'A' + 10);
        else
            throw new ParseException("Invalid hex string.", 0);
        return b;
    }

    /**
     * Any data type not handled by the switch raises UpnpException, so no instance exists without
     * a converter.
     */
    public PreparedScpdArgument(UpnpScpdDataType dataType) throws UpnpException
    {
        switch (dataType)
        {
            case StringType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return (String)argument; }
                    @Override public Object FromString(String argument) { return argument; }
                };
                break;

            // Unsigned 1- and 2-byte values fit in an int without sign trouble, so they are parsed
            // as Integer with no range check; "300" for UI1 is accepted as 300.
            case UI1Type:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) { return Integer.parseInt(argument); }
                };
                break;
            case UI2Type:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) { return Integer.parseInt(argument); }
                };
                break;
            case UI4Type:
                converter = new ArgumentConverter()
                {
                    // Masking reads the stored int as unsigned: the text "4294967295" parses to
                    // the int -1, and this mask writes that int back as 4294967295.
                    @Override public String ToString(Object argument) { Long value = ((Number)argument).longValue() & 0xFFFFFFFFL; return value.toString(); }
                    // unsigned 32-bit values are kept in an int, like ToString expects.
                    @Override public Object FromString(String argument) { return (int)Long.parseLong(argument); }
                };
                break;

            // Signed values are parsed as int and then narrowed, so out-of-range text wraps: "200"
            // becomes the byte -56, and "40000" for I2 becomes the short -25536.
            case I1Type:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) { return (byte)Integer.parseInt(argument); }
                };
                break;
            case I2Type:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) { return (short)Integer.parseInt(argument); }
                };
                break;
            // ToString here requires an Integer argument, while the other numeric types accept any
            // Number.
            case I4Type:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Integer)argument).toString(); }
                    @Override public Object FromString(String argument) { return Integer.parseInt(argument); }
                };
                break;

            // R4 and float share one converter that produces Float; R8 and number below share one
            // that produces Double.
            case R4Type:
            case FloatType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) throws ParseException { return Float.parseFloat(argument); }
                };
                break;

            case R8Type:
            case NumberType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((Number)argument).toString(); }
                    @Override public Object FromString(String argument) throws ParseException { return Double.parseDouble(argument); }
                };
                break;

            // parseObject returns a Date and throws ParseException when the text does not fit the
            // pattern.
            case DateType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ISO8601DATEFORMAT.format((Date)argument); }
                    @Override public Object FromString(String argument) throws ParseException { return ISO8601DATEFORMAT.parseObject(argument); }
                };
                break;

            case DateTimeType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ISO8601DATETIMEFORMAT.format((Date)argument); }
                    @Override public Object FromString(String argument) throws ParseException { return ISO8601DATETIMEFORMAT.parseObject(argument); }
                };
                break;

            case DateTimeTzType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ISO8601DATETIMETZFORMAT.format((Date)argument); }
                    @Override public Object FromString(String argument) throws ParseException { return ISO8601DATETIMETZFORMAT.parseObject(argument); }
                };
                break;

            case TimeType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ISO8601TIMEFORMAT.format((Date)argument); }
                    @Override public Object FromString(String argument) throws ParseException { return ISO8601TIMEFORMAT.parseObject(argument); }
                };
                break;

            case TimeTzType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ISO8601TIMETZFORMAT.format((Date)argument); }
                    @Override public Object FromString(String argument) throws ParseException { return ISO8601TIMETZFORMAT.parseObject(argument); }
                };
                break;

            // Written as "1" or "0"; when reading, only the exact text "1" gives true, so "true"
            // or "yes" give false.
            case BooleanType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return (Boolean)argument ? "1" : "0"; }
                    @Override public Object FromString(String argument) throws ParseException { return argument.equals("1"); }
                };
                break;

            case BinHexType:
                converter = new ArgumentConverter()
                {
                    // Output always uses lower-case digits; ToNibble still accepts upper case on
                    // input.
                    final static String hex = "0123456789abcdef";

                    @Override public String ToString(Object argument)
                    {
                        byte[] data = (byte[])argument;
                        StringBuilder sb = new StringBuilder(data.length * 2);
                        for (int i = 0; i < data.length; i++)
                        {
                            byte v = data[i];
                            // The shift and mask split the byte into two nibbles; masking after
                            // the shift removes sign extension, so the byte -1 writes "ff".
                            sb.append(hex.charAt((v >> 4) & 0x0f));
                            sb.append(hex.charAt(v & 0x0f));
                        }
                        return sb.toString();
                    }

                    @Override public Object FromString(String argument) throws ParseException
                    {
                        // Two characters make one byte; an odd-length string leaves its last
                        // character unread, so "abc" decodes to the single byte 0xab.
                        byte[] data = new byte[argument.length() / 2];
                        for (int i = 0, ix = 0; i < data.length; i++)
                        {
                            char v1 = argument.charAt(ix++);
                            char v2 = argument.charAt(ix++);
                            // The high nibble times 16 plus the low nibble, then narrowed: "ff"
                            // gives 255, stored as the byte -1.
                            byte b = (byte)(ToNibble(v1) * 16 + ToNibble(v2));
                            data[i] = b;
                        }
                        return data;
                    }
                };
                break;

            // URIs are passed through as plain strings without validation.
            case UriType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return (String)argument; }
                    @Override public Object FromString(String argument) throws ParseException { return argument; }
                };
                break;

            case UuidType:
                converter = new ArgumentConverter()
                {
                    @Override public String ToString(Object argument) { return ((UUID)argument).toString(); }
                    // UUID.fromString signals malformed text with IllegalArgumentException, not
                    // ParseException.
                    @Override public Object FromString(String argument) throws ParseException { return UUID.fromString(argument); }
                };
                break;

            default:
                throw new UpnpException("Unsupported argument data type.");
        }
    }

    /**
     * The argument must already be of the Java class used for this data type; otherwise the cast
     * inside the converter throws ClassCastException.
     */
    public String ToString(Object argument)
    {
        return converter.ToString(argument);
    }

    public Object FromString(String argument) throws ParseException
    {
        return converter.FromString(argument);
    }
}
