/*
 * Base class for hosted UPnP services that serve their SCPD XML from a raw resource and answer
 * SOAP control requests. serviceRequest dispatches on how the request ends: for "/scpd" it returns
 * the resource text; for "/control" it requires POST, reads a size-limited body, takes the action
 * name from SOAPACTION, looks that name up in the lazily parsed description, parses the SOAP body
 * against it and passes the result to the subclass's handleSoapRequest. The values that come back
 * are wrapped in a SOAP response envelope in the namespace from getServiceUri. The parsed
 * description is cached per instance after its first load.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;

import com.daltevo.twoplayer.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.xml.sax.SAXException;

public abstract class UpnpHostedService implements IUpnpHostedService
{
    static final Charset        UTF_8   = java.nio.charset.Charset.forName("UTF-8"); 

    /**
     * The raw resource read both by the one-time parse in getScpdDescription and again by every
     * "/scpd" response.
     */
    int                         scpdResourceID;
    Context                     context;
    /**
     * Null until getScpdDescription first succeeds.
     */
    PreparedScpdDescription     scpdDescription;
    
        
    public UpnpHostedService(Context context, int scpdResourceID)
    {
        this.context = context;
        this.scpdResourceID = scpdResourceID;
    }

    Context getContext()
    {
        return context;
    }

    /**
     * The description is parsed once and then cached. A UpnpException becomes an unchecked
     * RuntimeException, so callers see no checked exception, and the stream is closed whether or
     * not parsing succeeds; a failure while closing is only printed.
     */
    public PreparedScpdDescription getScpdDescription()
    {
        if(scpdDescription == null)
        {
            InputStream         stream              = getContext().getResources().openRawResource(scpdResourceID);
            
            try
            {
                UpnpScpdDescription         serviceDescription      = UpnpScpdDescription.Load(stream);
                scpdDescription = new PreparedScpdDescription(serviceDescription);
            }
            catch (UpnpException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        return scpdDescription;
    }

    @Override
    public void serviceRequest(HttpHeaders headers, InputStream stream, UpnpServer.Response response) throws UpnpException
    {
        // The raw request value is matched by suffix, so the part before "/scpd" or "/control" is
        // not checked here.
        String request              = headers.getRequest();
        
        if(request.endsWith("/scpd"))
        {
            InputStream     scpd        = getContext().getResources().openRawResource(this.scpdResourceID);
            String          scpdText;
            
            try
            {
                // The text is read from the resource on every request rather than taken from the
                // cached parsed description. A read failure becomes a RuntimeException.
                scpdText = Utility.StreamToString(scpd);
            }
            catch (IOException e)
            {
                throw new RuntimeException("SCPD resource for UPNP service not found.");
            }
            
            response.write(scpdText);
            response.addHeader("Content-Type", "text/xml; charset=\"utf-8\"");
        }
        else if (request.endsWith("/control"))
        {
            // A request that is not a POST is refused before any body is read.
            if(headers.getVerb().equals("POST") == false)
                throw new UpnpHttpException(402, "No SOAP body on control request.");
            
            // When Content-Length is missing or empty the length stays 0, which readSoapRequest
            // treats as "read to end of stream". Text that does not parse as a number is refused
            // with 501.
            int         contentLength   = 0;
            String      tmp             = headers.getHeader("Content-Length");
            
            if(Utility.isNullOrEmpty(tmp) == false)
            {
                try
                {
                    contentLength = Integer.parseInt(tmp);
                }
                catch(Exception e)
                {
                    throw new UpnpHttpException(501, "Invalid Content-Length header.");
                }
            }
            
            String soapRequestRaw = readSoapRequest(stream, contentLength);
            
            // A missing header, or one without '#', is refused with 402 before the body is used.
            String actionName = headers.getHeader("SOAPACTION");
            if(actionName == null)
                throw new UpnpHttpException(402, "Invalid SOAPACTION header.");
            int ix = actionName.lastIndexOf('#');
            if(ix == -1)
                throw new UpnpHttpException(402, "Invalid SOAPACTION header.");
            
            // The header is expected in quotes. The text after the last '#' is kept and a final
            // closing quote, if present, is dropped: "\"urn:x:service:Y:1#Play\"" gives
            // "Play".
            int end = actionName.endsWith("\"") ? actionName.length() - 1 : actionName.length();
            actionName = actionName.substring(ix + 1, end);
            // On first use this may throw the RuntimeException from getScpdDescription if the SCPD
            // resource fails to parse.
            PreparedScpdDescription description = getScpdDescription();
            PreparedScpdAction scpdAction = description.getAction(actionName);
            
            // A name that the description does not know yields null and is answered with 402.
            if(scpdAction == null)
                throw new UpnpHttpException(402, "Invalid soap action name.");
            
            UpnpSoapRequest parsedRequest;
            
            try
            {
                // The raw body is parsed against the matched action's arguments. A SAXException is
                // logged at debug level and returned as 402, with the parser's message appended.
                parsedRequest = UpnpSoapRequest.parse(scpdAction, soapRequestRaw);
            }
            catch (SAXException e)
            {
                com.daltevo.twoplayer.Log.debug("Invalid SOAP request.", e);
                throw new UpnpHttpException(402, "Malformed SOAP request. " + e.getMessage());
            }
            
            try
            {
                // Any exception from the subclass handler or from encoding is caught and written
                // through encodeSoapErrorResponse instead of propagating to the caller.
                Object[] results = handleSoapRequest(parsedRequest);
                
                String resultString = encodeSoapResponse(scpdAction, results);
                
                response.write(resultString);
            }
            catch(Exception e)
            {
                String resultString = encodeSoapErrorResponse(e);
                response.write(resultString);
            }
        }
        else
        {
            throw new UpnpHttpException(404, "Page not found.");
        }
    }
    
    private String encodeSoapErrorResponse(Exception e)
    {
        return null;
    }

    /**
     * Builds an element named after the action plus "Response", in namespace m bound to
     * getServiceUri, with one child per Out argument in SCPD order. results is consumed in step,
     * and In arguments are skipped without using an entry. For arguments InstanceID(In),
     * Result(Out), Count(Out) and results {"x", 3}, the output is <Result>x</Result> then
     * <Count>3</Count>, each value formatted by that argument's ToString. A results array shorter
     * than the Out count throws ArrayIndexOutOfBoundsException, which serviceRequest's catch
     * handles.
     */
    private String encodeSoapResponse(PreparedScpdAction scpdAction, Object[] results)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<?xml version=\"1.0\"?>\r\n");
        sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><SOAP-ENV:Body>\r\n");
        sb.append("<m:");
        sb.append(scpdAction.name);
        sb.append("Response xmlns:m=\"");
        sb.append(getServiceUri());
        sb.append("\">\r\n");
        
        int resultIX = 0;
        
        for(int i = 0; i < scpdAction.arguments.length; i++)
        {
            PreparedScpdArgument arg = scpdAction.arguments[i];
            
            if(arg.direction == UpnpScpdActionArgumentDirection.Out)
            {
                sb.append("<");
                sb.append(arg.name);
                sb.append(">");
                sb.append(arg.ToString(results[resultIX++]));
                sb.append("</");
                sb.append(arg.name);
                sb.append(">\r\n");
            }
        }
        
        sb.append("</m:");
        sb.append(scpdAction.name);
        sb.append("Response>\r\n");
        sb.append("</SOAP-ENV:Body></SOAP-ENV:Envelope>");

        return sb.toString();
    }

    /**
     * Implementations return one value per Out argument, in the order those arguments appear in
     * the action's SCPD definition.
     */
    protected abstract Object[] handleSoapRequest(UpnpSoapRequest soapRequest) throws UpnpException;

    /**
     * A length of 0 reads to end of stream. A negative length, or one over 200000 bytes, is
     * refused with 501. Any other length is read in full. The bytes are decoded as UTF-8.
     */
    private String readSoapRequest(InputStream stream, int contentLength) throws UpnpHttpException
    {
        byte[] buffer;
        
        if(contentLength == 0)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            
            // The body is read in chunks of 8096 bytes until the stream ends.
            buffer = new byte[8096];
            for(;;)
            {
                int read;
                try
                {
                    read = stream.read(buffer, 0, buffer.length);
                }
                catch (IOException e)
                {
                    throw new UpnpHttpException(402, "POST data ended prematurely.");
                }
                
                if(read == -1)
                    break;
                
                bytes.write(buffer, 0, read);
                
                // The limit is checked after each chunk, so up to 200000 + 8096 bytes can build up
                // before the request is refused.
                if(bytes.size() > 200000)
                    throw new UpnpHttpException(501, "SOAP request exceeded 200k limit.");
            }
            
            buffer = bytes.toByteArray();
        }
        else if(contentLength < 0)
        {
            throw new UpnpHttpException(501, "Invalid Content-Length header.");
        }
        else if(contentLength > 200000)
        {
            throw new UpnpHttpException(501, "SOAP request exceeded 200k limit.");
        }
        else
        {
            buffer = new byte[contentLength];
            
            try
            {
                int total = 0;
                while(total < contentLength)
                {
                    // read may return fewer bytes than requested, so the loop continues until
                    // contentLength bytes have arrived; an end of stream before that counts as a
                    // truncated body.
                    int read = stream.read(buffer, total, contentLength - total);
                    if(read == -1)
                        throw new UpnpHttpException(402, "POST data ended prematurely.");
                    total += read;
                }
            }
            catch(Exception e)
            {
                throw new UpnpHttpException(402, "POST data ended prematurely.");
            }
        }
        
        String result = null;
        
        try
        {
            // The whole buffer is decoded as UTF-8; if the encoding were missing, the exception
            // would only be printed and null returned.
            result = new String(buffer, 0, buffer.length, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // This should never happen.
            e.printStackTrace();
        }
        
        return result;
    }

    @Override
    public abstract String getServiceUri();
}
