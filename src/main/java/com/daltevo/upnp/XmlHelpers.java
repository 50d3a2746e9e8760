/*
 * Reads values out of parsed DOM trees and escapes strings for XML output. The lookups use
 * getElementsByTagName, so they match descendants at any depth, not only direct children. The
 * encoders return a String, append to a StringBuilder or write to a Writer; attribute forms escape
 * five characters and add quotes, while text forms escape only &, < and >.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XmlHelpers 
{	
	/**
	 * Returns the match only when exactly one descendant has the tag; zero or several matches both
	 * give null.
	 */
	static Element GetElement(Element parent, String name)
	{
		
		NodeList nl = parent.getElementsByTagName(name);
		if (nl.getLength() == 1)
		{
			return (Element)nl.item(0);
		}
		return null;
		
	}
	
	/**
	 * A missing element gives null text, which Integer.parseInt rejects with
	 * NumberFormatException, as it does text with surrounding whitespace.
	 */
	static int GetElementInt(Element parent, String name)
	{
		String value = GetElementText(parent, name);
		return Integer.parseInt(value);
	}
	
	/**
	 * Collects every descendant with the tag in document order; an element with none gives an
	 * empty array.
	 */
	static Element[] GetElements(Element parent, String name)
	{
		NodeList nl = parent.getElementsByTagName(name);
		if (nl == null)
			return new Element[0];
		Element ret[] = new Element[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++)
		{
			ret[i] = (Element)nl.item(i);
		}
		return ret;		
	}

	/**
	 * The wrapper element must occur exactly once; a missing or repeated wrapper gives an empty
	 * array.
	 */
	static Element[] GetArrayElements(Element parent, String arrayName, String childtag)
	{
		Element arrayElement = GetElement(parent, arrayName);
		if (arrayElement != null)
		{
			return GetElements(arrayElement, childtag);
		}
		else
		{
			return new Element[0];
		}
	}

    /**
     * Uses the first match in document order even when there are several, unlike GetElement; no
     * match gives null rather than "".
     */
    static String GetElementText(Element parent, String name) {
        NodeList nl = parent.getElementsByTagName(name);
        if (nl != null && nl.getLength() != 0) {
            Element child = (Element)nl.item(0);
            return GetText(child);
        }
        return null;
    }
    
    /**
     * Joins the direct text-node children with one space, so a<b/>c yields "a c"; text inside
     * nested elements is skipped, and an element without text children gives "".
     */
    static String GetText(Element node) 
    { 
		StringBuilder v = new StringBuilder();
    	boolean first = true;
        NodeList nl = node.getChildNodes(); 
        for (int i = 0;  i < nl.getLength(); i++) 
        {
            Node child = nl.item(i); 
            if (child.getNodeType() == Node.TEXT_NODE)
            {
	        	Text text = (Text)child;
	        	if (first)
	        		first = false;
	        	else
	        		v.append(' ');
	        	v.append(text.getData());
            }
        }
        return v.toString();
	}
    
    /**
     * Escapes all five XML special characters and adds the surrounding quotes, e.g. a"b becomes
     * "a&quot;b".
     */
    public static String encodeXmlAttribute(String s)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("\"");
    	for(int i = 0; i < s.length(); i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(ch); break;
    		}
    	}
    	sb.append('"');
    	return sb.toString();
    }
    
    /**
     * Quotes pass through unescaped here, so a"b<c becomes a"b&lt;c; s must be non-null.
     */
    public static String encodeXmlText(String s)
    {
    	StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < s.length(); i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		default: sb.append(ch); break;
    		}
    	}
    	return sb.toString();
    }    
    
    public static void encodeXmlTextg(StringBuilder sb, CharSequence s)
    {
    	if (s == null)
    		return;
    	final int len = s.length();
    	for(int i = 0; i < len; i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		default: sb.append(ch); break;
    		}
    	}    	
    }
    
    public static void encodeXmlText(StringBuilder sb, CharSequence s)
    {
    	if (s == null)
    		return;
    	final int len = s.length();
    	for(int i = 0; i < len; i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		default: sb.append(ch); break;
    		}
    	}    	
    }    
    
    /**
     * Only null, "", "0", "no" and "false" give false, compared case-sensitively, so "False" or
     * "NO" give true.
     */
    public static boolean StringToBoolean(String s)
    {
    	return s != null && s.length() != 0 && !s.equals("0") && !s.equals("no") && !s.equals("false");
    }
    
    /**
     * Appends the same quoted form that encodeXmlAttribute(String) returns; s must be non-null.
     */
    public static void encodeXmlAttribute(StringBuilder sb, CharSequence s)
    {
    	sb.append("\"");
    	final int len = s.length();
    	for(int i = 0; i < len; i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(ch); break;
    		}
    	}
    	sb.append('"');    	
    }
    
    public static void encodeXmlAttribute(Writer w, String s) throws IOException
    {
    	w.write("\"");
    	final int len = s.length();
    	for(int i = 0; i < len; i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': w.write("&amp;"); break;
    		case '<': w.write("&lt;"); break;
    		case '>': w.write("&gt;"); break;
    		case '"': w.write("&quot;"); break;
    		case '\'': w.write("&apos;"); break;
    		default: w.write(ch); break;
    		}
    	}
    	w.write('"');    	
    }
    
    /**
     * A null s writes nothing, and write failures propagate as IOException.
     */
    public static void encodeXmlText(Writer w, CharSequence s) throws IOException
    {
    	if (s == null)
    		return;
    	final int len = s.length();
    	for(int i = 0; i < len; i++)
    	{
    		char ch = s.charAt(i);
    		switch (ch)
    		{
    		case '&': w.write("&amp;"); break;
    		case '<': w.write("&lt;"); break;
    		case '>': w.write("&gt;"); break;
    		default: w.write(ch); break;
    		}
    	}    	
    }    
}
