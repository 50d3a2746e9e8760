/*
 * Holds one SCPD action, with its name and argument list, plus two SAX handlers that build it.
 * SaxArrayParser is pushed for a list element, starts a SaxParser for each "action" child and
 * gathers the finished actions into an array when the list ends. SaxParser fills one action,
 * giving "name" to a text parser and "argumentList" to UpnpScpdActionArgument's array parser. Each
 * handler pushes a child parser and returns true for the elements it claims, then receives that
 * child's result in endChildElement under the same local name.
 */
package com.daltevo.twoplayer.Upnp;

import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxTextParser;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdAction
{
    /**
     * Stays null if the action has no name element.
     */
    public String                       name;
    /**
     * Stays null if the action has no argumentList element.
     */
    public UpnpScpdActionArgument[]     arguments;

    
    public static class SaxParser extends StructuredSaxParser
    {
        private UpnpScpdAction       myResult;
        
        public SaxParser()
        {
            // The result object is registered before any child element is seen, and is then filled
            // in place as children end.
            myResult = new UpnpScpdAction();
            setResult(myResult);
        }
        
        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if(localName.equals("name"))
            {
                push(new StructuredSaxTextParser());
                return true;
            }
            else if(localName.equals("argumentList"))
            {
                push(new UpnpScpdActionArgument.SaxArrayParser());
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
            else if(localName.equals("argumentList"))
            {
                myResult.arguments = (UpnpScpdActionArgument[])result;
            }
        }
    }
        
    public static class SaxArrayParser extends StructuredSaxParser
    {
        Vector<UpnpScpdAction>         listResult;
        
        public SaxArrayParser()
        {
            // The initial capacity of 40 is only a sizing hint; the list grows past it.
            listResult = new Vector<UpnpScpdAction>(40);
        }
        
        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if(localName.equals("action"))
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
            if(localName.equals("action"))
            {
                listResult.add((UpnpScpdAction)result);
            }
        }
        
        @Override
        public void endElement()
        {
            // The gathered actions become an array in document order; a list with no "action"
            // children gives a zero-length array.
            UpnpScpdAction[] actions = new UpnpScpdAction[listResult.size()];
            actions = listResult.toArray(actions);
            setResult(actions);
        }
    }
}
