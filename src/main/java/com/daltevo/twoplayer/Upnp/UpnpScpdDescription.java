/*
 * Parsed SCPD document with spec version, actions and state variables. One Load overload fetches
 * the document over HTTP with the shared client, and the other parses a given stream. Both run
 * StructuredSaxParserDriver with SaxDocumentParser, which claims a root "scpd" element and hands
 * it to SaxParser, and SaxParser passes the three sections to their own parsers. Any failure in
 * either overload is rethrown as a UpnpException with the cause's message, and getAction then
 * finds actions by name.
 */
package com.daltevo.twoplayer.Upnp;

import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParserDriver;

import java.io.InputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdDescription
{
    UpnpSpecVersion             specVersion;
    UpnpScpdAction[]            actions;
    UpnpScpdStateVariable[]     stateVariables;

    
    /**
     * Sends a GET with the UPnP user agent and reads the whole body into a string. It logs the
     * body when the log writer is enabled, then parses it, so a non-200 status, an I/O error and a
     * parse error all end in the UpnpException at the end.
     */
    public static UpnpScpdDescription Load(URL url) throws UpnpException
    {
        try
        {
            StructuredSaxParserDriver  driver = new StructuredSaxParserDriver();
            StructuredSaxParser parser = new SaxDocumentParser();

            UpnpScpdDescription serviceDescription;
            HttpClient httpclient = TwoPlayerHttpClient.getInstance();
            
            org.apache.http.client.methods.HttpGet get;
            
            com.daltevo.twoplayer.Log.debug("Fetching service description for %1$s", url.toString());
            get = new org.apache.http.client.methods.HttpGet(url.toString());
            get.addHeader("USER-AGENT", TwoPlayerHttpClient.getUpnpUserAgentString());

            HttpResponse response;
            
            response = httpclient.execute(get);
            if(response.getStatusLine().getStatusCode() != 200)
            {
                // The body of a failed response is consumed so that the shared client's connection
                // is released before the error is thrown.
                if(response.getEntity() != null)
                    response.getEntity().consumeContent();
                throw new Exception(String.format("Http error %d - %s",
                        response.getStatusLine().getStatusCode(),
                        response.getStatusLine().getReasonPhrase()));
            }
            
            String      xml;
            HttpEntity  entity = response.getEntity();
            InputStream stream = entity.getContent();
        
            try
            {
                xml = Utility.StreamToString(stream);
            }
            finally
            {
                // The content stream is closed even when reading it fails.
                stream.close();
            }
            
            if(com.daltevo.twoplayer.Log.getIsLogWriterEnabled())
                com.daltevo.twoplayer.Log.io("serviceDescription", "", xml);

            // Leading whitespace before the xml declaration makes SAX fail,
            // so trim the document if the first character is a space.
            if(xml.length() != 0 && xml.charAt(0) == ' ')
            {
                // Only a leading space triggers this, so a leading tab or newline is left alone;
                // trim then removes leading and trailing whitespace alike.
                xml = xml.trim();
            }
            
            try
            {
                serviceDescription = (UpnpScpdDescription)driver.parse(xml, parser);
                com.daltevo.twoplayer.Log.debug("Service description parsed: " + url.toString());
            }
            catch(Exception e)
            {
                com.daltevo.twoplayer.Log.error("Unexpected error parsing device description.", e);
                // The exception is rethrown to the outer catch, which wraps it with the URL.
                throw e;
            }
            
            return serviceDescription;
        }
        catch(Exception e)
        {
            throw new UpnpException("Invalid service description:  " + url.toString() + " " + Utility.getExceptionMessage(e));
        }
    }      
    
    /**
     * The caller closes the stream; UpnpHostedService.getScpdDescription does so in a finally
     * block.
     */
    public static UpnpScpdDescription Load(InputStream stream) throws UpnpException
    {
        try
        {
            StructuredSaxParserDriver   driver = new StructuredSaxParserDriver();
            StructuredSaxParser         parser = new SaxDocumentParser();
            return (UpnpScpdDescription)driver.parse(stream, parser);
        }
        catch(Exception e)
        {
            throw new UpnpException("Invalid service description. " + Utility.getExceptionMessage(e));
        }        
    }

    public UpnpSpecVersion getSpecVersion()
    {
        return specVersion;
    }

    /**
     * Returns null when no action list was parsed. Actions without a name are skipped, names are
     * compared exactly and case-sensitively, and if names repeat, the first match in document
     * order is returned.
     */
    public UpnpScpdAction getAction(String soapAction)
    {
        if(actions == null)
            return null;
        for(int i = 0; i < actions.length; i++)
        {
            if(actions[i].name != null && actions[i].name.equals(soapAction))
                return actions[i];
        }
        
        return null;
    }
    
    /**
     * Claims only a root-level "scpd" element and sets that element's finished description as its
     * result when it ends.
     */
    static public class SaxDocumentParser extends StructuredSaxParser
    {
        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if(localName.equals("scpd"))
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
            if(localName.equals("scpd"))
            {
                setResult(result);
            }
        }
    }
    
    /**
     * Fills one description in place; any section absent from the document leaves its field null.
     */
    static public class SaxParser extends StructuredSaxParser
    {
        UpnpScpdDescription        myResult;
        
        public SaxParser()
        {
            myResult = new UpnpScpdDescription();
            setResult(myResult);
        }

        @Override
        public boolean startChildElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
        {
            if(localName.equals("specVersion"))
            {
                push(new UpnpSpecVersion.SaxParser());
                return true;
            }
            else if(localName.equals("actionList"))
            {
                push(new UpnpScpdAction.SaxArrayParser());
                return true;
            }
            else if(localName.equals("serviceStateTable"))
            {
                push(new UpnpScpdStateVariable.SaxArrayParser());
                return true;
            }
            else
                return false;
        }
        
        @Override
        public void endChildElement(String namespaceURI, String localName, String qName, Object result) throws SAXException
        {
            if(localName.equals("specVersion"))
            {
                myResult.specVersion = (UpnpSpecVersion)result;
            }
            else if(localName.equals("actionList"))
            {
                myResult.actions = (UpnpScpdAction[])result;
            }
            else if(localName.equals("serviceStateTable"))
            {
                myResult.stateVariables = (UpnpScpdStateVariable[])result;
            }
        }
    }
}
