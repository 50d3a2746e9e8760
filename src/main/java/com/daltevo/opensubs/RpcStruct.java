/*
 * Typed read access to the string-keyed maps that carry XML-RPC structs, used by OpenSubtitles
 * both to read reply fields and to build request options. Each getter returns defaultVal when the
 * key is absent or a string value fails to parse; a present value of any other unexpected type
 * throws RuntimeException.
 */
package com.daltevo.opensubs;

import java.util.HashMap;

public class RpcStruct extends HashMap<String,Object> {
    /**
     * Accepts a Long, an Integer (widened) or a decimal String: "42" gives 42 and "x" gives the
     * default. A key mapped to null falls through to the throw.
     */
    public long getLong(String key, long defaultVal) {
        if (!containsKey(key))
            return defaultVal;

        Object val = get(key);
        if (val instanceof String) {
            try {
                return Long.parseLong((String) val);
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
        if (val instanceof Long)
            return (long)val;
        if (val instanceof Integer)
            return (int)val;
        throw new RuntimeException("Invalid value");
    }

    /**
     * Returns long but reads only Integer values or strings within int range: "3000000000" gives
     * the default, and a Long value throws.
     */
    public long getInteger(String key, long defaultVal) {
        if (!containsKey(key))
            return defaultVal;

        Object val = get(key);
        if (val instanceof Integer)
            return (int)val;
        if (!(val instanceof String))
            throw new RuntimeException("Invalid value");

        try {
            return Integer.parseInt((String) val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * A present key mapped to null returns null rather than defaultVal, and a non-String value
     * fails the cast with ClassCastException.
     */
    public String getString(String key, String defaultVal) {
        if (!containsKey(key))
            return defaultVal;
        return (String)get(key);
    }

    /**
     * A Double is narrowed to float; a Float or a parsed string is returned as is.
     */
    public float getFloat(String key, float defaultVal) {
        if (!containsKey(key))
            return defaultVal;

        Object val = get(key);
        if (val instanceof Double)
            return (float)(double)val;
        if (val instanceof Float)
            return (float)val;
        if (!(val instanceof String))
            throw new RuntimeException("Invalid value");

        try {
            return Float.parseFloat((String) val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    /**
     * Same rules as getFloat, with a Float widened to double.
     */
    public double getDouble(String key, double defaultVal) {
        if (!containsKey(key))
            return defaultVal;

        Object val = get(key);
        if (val instanceof Double)
            return (double)val;
        if (val instanceof Float)
            return (double)(float)val;
        if (!(val instanceof String))
            throw new RuntimeException("Invalid value");

        try {
            return Double.parseDouble((String) val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }
}
