/*
 * Holds one SCPD action argument (name, direction and related state variable) and two SAX handlers
 * that build it. SaxArrayParser is pushed for an argument list, starts a SaxParser for each
 * "argument" child and turns the collected arguments into an array when the list ends. SaxParser
 * hands each of its three text children to a text parser and stores the resulting strings, turning
 * direction into the enum.
 */
package com.daltevo.twoplayer.Upnp;

import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxTextParser;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdActionArgument
{
    public String                       name;
    /**
     * Stays null if no direction element appears.
     */
    public UpnpScpdActionArgumentDirection         direction;
    public String                       relatedStateVariable;
    
    public static class SaxParser extends StructuredSaxParser
    {
        private UpnpScpdActionArgument       myResult;
        
        public SaxParser()
        {
            myResult = new UpnpScpdActionArgument();
            setResult(myResult);
        }
        
        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            // Only these three children are claimed; any other child element returns false.
            if( localName.equals("name") ||
                localName.equals("direction") ||
                localName.equals("relatedStateVariable") ||
                localName.equals("relatedStateVariable") )
            {
                push(new StructuredSaxTextParser());
                return true;
            }
            else
                return false;
        }
        
        @Override
        public void endChildElement(String namespaceURI, String localName, String qName, Object result) throws SAXException
        {
            if(localName.equals("name"))
            {
                myResult.name = (String)result;
            }
            else if(localName.equals("direction"))
            {
                // Only the exact, case-sensitive text "out" gives Out; "in", "OUT" or any other
                // value gives In.
                myResult.direction = ((String)result).equals("out") ? UpnpScpdActionArgumentDirection.Out : UpnpScpdActionArgumentDirection.In;
            }
            else if(localName.equals("relatedStateVariable"))
            {
                myResult.relatedStateVariable = (String)result;
            }
        }
    }
    
    public static class SaxArrayParser extends StructuredSaxParser
    {
        Vector<UpnpScpdActionArgument>         listResult;
        
        public SaxArrayParser()
        {
            // The initial capacity of 10 is only a sizing hint.
            listResult = new Vector<UpnpScpdActionArgument>(10);
        }
        
        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if(localName.equals("argument"))
            {
                push(new SaxParser());
                return true;
            }
            else
                return false;
        }
        
        @Override
        public void endChildElement(String namespaceURI, String localName, String qName, Object result) throws SAXException
        {
            if(localName.equals("argument"))
            {
                listResult.add((UpnpScpdActionArgument)result);
            }
        }
        
        @Override
        public void endElement()
        {
            // The arguments become an array in document order; an empty list gives a zero-length
            // array.
            UpnpScpdActionArgument[] args = new UpnpScpdActionArgument[listResult.size()];
            args = listResult.toArray(args);
            setResult(args);
        }
    }
}
