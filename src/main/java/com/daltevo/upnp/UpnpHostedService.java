/*
 * Base for a UPnP service hosted over this HTTP server. Each constructor parses an SCPD
 * description, from an Android raw resource or from text, and builds the event state from it. The
 * class handles GET requests for the SCPD, SOAP control POSTs and GENA SUBSCRIBE/UNSUBSCRIBE
 * requests. A control POST is read in full and matched to an action by its SOAPACTION header. It
 * is then sent to the built-in QueryStateVariable handler or to the subclass's handleSoapRequest,
 * and the result is encoded as a SOAP response envelope. Subscriptions live in one list, locked on
 * the list itself, and terminated entries are pruned on every add, lookup or removal.
 */
package com.daltevo.upnp;

import android.content.Context;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpConnection;
import com.daltevo.httpserver.HttpEntity;
import com.daltevo.httpserver.HttpEntityEnclosingRequest;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpRequest;
import com.daltevo.httpserver.HttpResponse;
import com.daltevo.httpserver.RawResourceEntity;
import com.daltevo.netplayer.OkHttpClientInstance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.SAXException;

public abstract class UpnpHostedService implements IUpnpHostedService{
    Context context;
    /**
     * Kept as given and passed to each UpnpEventState built by the constructors.
     */
    String[] mLastChangeStateVariables;
    /**
     * Set only by the resource constructor; serviceRequest reads it only when scpdBytes is null.
     */
    int mScpdResourceID;
    PreparedScpdDescription scpdDescription;
    /**
     * Filled only by the text constructor, so a resource-built service has null here and streams
     * its SCPD from the resource on each request.
     */
    byte[] scpdBytes;
    UpnpEventState eventData;
    /**
     * Every read and change of this list happens inside synchronized(subscriptions).
     */
    ArrayList<UpnpSubscription> subscriptions = new ArrayList<UpnpSubscription>();
    static final Charset UTF_8 = Charset.forName( "UTF-8" );
    /**
     * Shared action definition for QueryStateVariable, with one string input "varName" and one
     * string output "return". It is used when the parsed SCPD does not declare that action.
     */
    static PreparedScpdAction queryStateVariableAction = createQueryStateVariableAction();

    private static PreparedScpdAction createQueryStateVariableAction() {
        PreparedScpdAction a = new PreparedScpdAction();
        a.name = "QueryStateVariable";
        // Argument order matters: encodeSoapResponse pairs Out arguments with output values by
        // position, so "return" takes index 0 of the array from handleStateVariableRequest.
        a.setArguments( new PreparedScpdArgument[] { new PreparedScpdArgument( UpnpScpdDataType.StringType, "varName", UpnpScpdActionArgumentDirection.In ),
                new PreparedScpdArgument( UpnpScpdDataType.StringType, "return", UpnpScpdActionArgumentDirection.Out ) } );
        return a;
    }

    /**
     * The description must be parsed before UpnpEventState is built, because the event state is
     * built from getScpdDescription(). A parse failure escapes as a RuntimeException.
     */
    public UpnpHostedService( Context context, int scpdResourceID, String[] lastChangeStateVariables ) {
        this.context = context;
        this.mScpdResourceID = scpdResourceID;
        this.mLastChangeStateVariables = lastChangeStateVariables;
        createScpdDescription( scpdResourceID );
        eventData = new UpnpEventState( getScpdDescription(), lastChangeStateVariables );
    }


    /**
     * Builds the service from SCPD text instead of a resource; mScpdResourceID keeps its default
     * of 0.
     */
    public UpnpHostedService( Context context, String scpdText, String[] lastChangeStateVariables ) {
        this.context = context;
        this.mLastChangeStateVariables = lastChangeStateVariables;
        createScpdDescription( scpdText );
        eventData = new UpnpEventState( getScpdDescription(), lastChangeStateVariables );

        // Pre-encode the SCPD
        try {
            // Encoded once, so every SCPD GET returns the same byte array without encoding the
            // text again.
            this.scpdBytes = scpdText.getBytes( "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            Log.error( "Failed to encode SCPD.", e);
        }
    }

    /**
     * Subclass hook for every action except QueryStateVariable. It receives the x-server-address
     * header value and the parsed request, and returns one value per Out argument in declaration
     * order.
     */
    protected abstract Object[] handleSoapRequest(String clientAddress, UpnpSoapRequest request) throws CodedUpnpException, InterruptedException;

    Context getContext() {
        return this.context;
    }

    /**
     * The stream is closed in finally whether or not parsing succeeds; an UpnpException is
     * rethrown unchecked, so construction fails.
     */
    private void createScpdDescription( int scpdResourceID ) {
        InputStream scpd = getContext().getResources().openRawResource( scpdResourceID );
        try {
            UpnpScpdDescription d = UpnpScpdDescription.load( scpd );
            this.scpdDescription = new PreparedScpdDescription( d );
        } catch (UpnpException e) {
            throw new RuntimeException(e);
        } finally {
            Utility.safeClose( scpd );
        }
    }

    private void createScpdDescription( String scpdText ) {
        try {
            UpnpScpdDescription d = UpnpScpdDescription.load( scpdText );
            this.scpdDescription = new PreparedScpdDescription( d );
        } catch (UpnpException e) {
            throw new RuntimeException(e);
        }
    }


    public PreparedScpdDescription getScpdDescription() {
        return this.scpdDescription;
    }

    public UpnpEventState getEventState() {
        return this.eventData;
    }

    /**
     * Any RuntimeException, including a failed cast of the request, is logged and rethrown as an
     * ACTION_FAILED CodedUpnpException. HttpErrorException and CodedUpnpException pass through
     * unchanged.
     */
    public HttpEntity servicePost( String relativePath, HttpRequest request, HttpResponse response ) throws HttpErrorException, CodedUpnpException, InterruptedException {
        // SOAP control request.
        try {
            // Only paths ending in "/control" are accepted; any other POST path gets a 400.
            if( !relativePath.endsWith( "/control" ) ) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "No SOAP body on control request." );
            }

            HttpEntityEnclosingRequest httpReq = (HttpEntityEnclosingRequest)request;
            String contentLengthString = "";
            Header contentLengthHeader = request.getFirstHeader( "Content-Length" );
            if( contentLengthHeader != null ) contentLengthString = contentLengthHeader.getValue();
            // With no Content-Length header, or an empty one, the length stays 0 and
            // readSoapRequest reads until end of stream. A non-numeric value gives a 400.
            int contentLength = 0;
            if( !Utility.isNullOrEmpty( contentLengthString ) ) {
                try {
                    contentLength = Integer.parseInt( contentLengthString );
                } catch (Exception e) {
                    throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "Invalid Content-Length header." );
                }
            }
            InputStream is = null;
            try {
                is = httpReq.getEntity().getContent();
            } catch (IllegalStateException e) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "Bad request." );
            } catch (IOException e) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "Bad request." );
            }

            StringEntity entity;
            try {
                // Read entire request BLOCKING.
                String soapRequest = readSoapRequest( is, contentLength );

                // Parse request
                Header actionHeader = request.getFirstHeader( "SOAPACTION" );
                if( actionHeader == null ) {
                    throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "No SOAPACTION header." );
                }
                String actionLiteral = actionHeader.getValue();
                // The action name is the text after the last '#', without a closing quote.
                // Example: the value "urn:x#Play" with its quotes has length 12, hashPos 6 and end
                // 11, which gives "Play".
                int hashPos = actionLiteral.lastIndexOf('#');
                if( hashPos == -1 ) {
                    throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "Invalid SOAPACTION header." );
                }
                int end = actionLiteral.endsWith("\"") ? actionLiteral.length() - 1 : actionLiteral.length();
                String actionName = actionLiteral.substring( hashPos + 1, end );
                Log.debug( "SOAP Action: " + actionName );

                // Actions declared in the SCPD win. The built-in QueryStateVariable definition is
                // used only when the SCPD lacks it, and any other unknown name is answered as not
                // implemented.
                PreparedScpdAction action = getScpdDescription().getAction( actionName );
                if( action == null ) {
                    if( actionName.equals( "QueryStateVariable" ) ) {
                        action = queryStateVariableAction;
                    } else {
                        throw new CodedUpnpException( getContext(), CodedUpnpException.OPTIONAL_ACTION_NOT_IMPLEMENTED ); // not implemented
                    }
                }

                UpnpSoapRequest upnpRequest;
                try {
                    // A SAX parse error is turned into a CodedUpnpException with code 400 that
                    // carries the parser's message.
                    upnpRequest = UpnpSoapRequest.parse( action, soapRequest );
                } catch (SAXException e1) {
                    Log.debug("Invalid SOAP request.", e1);
                    throw new CodedUpnpException( 400, "Malformed SOAP request. " + e1.getMessage() );
                }

                // The header is read without a null check. If it is absent, the
                // NullPointerException reaches the outer catch and is reported as ACTION_FAILED.
                String clientAddress = request.getFirstHeader( "x-server-address" ).getValue();
                Object[] outputArguments;

                // Dispatch goes by name, not by which definition was found, so QueryStateVariable
                // always goes to the built-in handler, even when the SCPD declares it.
                if( actionName.equals( "QueryStateVariable" ) ) {
                    outputArguments = handleStateVariableRequest( clientAddress, upnpRequest );
                } else {
                    outputArguments = this.handleSoapRequest( clientAddress, upnpRequest );
                }

                String soapResponse = encodeSoapResponse( action, outputArguments );

                // The content type is set before the entity is built; an encoding failure still
                // ends as a 500.
                response.addHeader( "Content-Type", "text/xml;charset=\"utf-8\"" );
                try {
                    entity = new StringEntity( soapResponse, "UTF-8" );
                } catch (UnsupportedEncodingException e) {
                    throw new HttpErrorException(HttpErrorException.INTERNAL_SERVER_ERROR);
                }
            } finally {
                // Closes the request stream whether reading, parsing, the handler or encoding
                // succeeds or throws.
                Utility.safeClose( is );
            }
            return entity;
        } catch( RuntimeException e ) {
            Log.error( e );
            throw new CodedUpnpException( getContext(), CodedUpnpException.ACTION_FAILED, e );
        }
    }

    /**
     * Uses the first input argument as the variable name. Any failure, such as a missing argument,
     * a non-string value or getValue throwing, becomes INVALID_ARGUMENTS. The single-element
     * result matches the one Out argument "return".
     */
    private Object[] handleStateVariableRequest( String clientAddress, UpnpSoapRequest upnpRequest ) throws CodedUpnpException {
        Object [] inArgs = upnpRequest.getInputArguments();
        Object returnValue;
        UpnpEventState eventState = this.getEventState();
        try {
            returnValue = eventState.getValue( (String)inArgs[0] );
        } catch (Exception e) {
            throw new CodedUpnpException( getContext(), CodedUpnpException.INVALID_ARGUMENTS ); // invalid args
        }
        return new Object[] { returnValue };
    }

    @Override
    public HttpEntity serviceRequest( String relativePath, HttpRequest request, HttpResponse response ) throws HttpErrorException, CodedUpnpException {
        // Only paths ending in "/scpd" are served here; for any other path the method returns
        // null.
        if( relativePath.endsWith( "/scpd" ) ) {
            response.addHeader( "Content-Type", "text/xml;charset=\"utf-8\"" );
            if( this.scpdBytes != null ) {
                // Text-built services return the pre-encoded bytes; resource-built services open
                // the raw resource again on each request.
                return new ByteArrayEntity( this.scpdBytes );
            } else {
                try {
                    return new RawResourceEntity( getContext(), mScpdResourceID );
                } catch( IOException e ) {
                    Log.error( e );
                    throw new HttpErrorException( HttpErrorException.INTERNAL_SERVER_ERROR, "Internal server error." );
                }
            }
        }
        return null;
    }

    /**
     * Builds the SOAP envelope by hand. The response element is the action name plus "Response",
     * in the namespace from getServiceUri(). Example: an action Play with no Out arguments gives
     * an empty PlayResponse element.
     */
    private String encodeSoapResponse( PreparedScpdAction action, Object[] outputArguments ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "<?xml version=\"1.0\"?>\r\n" );
        sb.append( "<SOAP-ENV:Envelope " +
                   "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                   "SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                   "<SOAP-ENV:Body>\r\n" );
        sb.append( "<m:" );
        sb.append( action.name );
        sb.append( "Response xmlns:m=\"" );
        sb.append( getServiceUri() );
        sb.append( "\">\r\n" );
        // The index advances only on Out arguments, so In arguments are skipped. Example: for
        // arguments [In a, Out b, In c, Out d], b takes outputArguments[0] and d takes
        // outputArguments[1]. The array must hold at least as many values as there are Out
        // arguments.
        int outArgIndex = 0;
        for( int i = 0; i < action.arguments.length; i++ ) {
            PreparedScpdArgument arg = action.arguments[i];
            if( arg.direction == UpnpScpdActionArgumentDirection.Out ) {
                sb.append( "<" );
                sb.append( arg.name );
                sb.append( ">" );
                String textValue = arg.ToString( outputArguments[outArgIndex] );
                // Values are XML-escaped; element names come from the description as they are.
                XmlHelpers.encodeXmlText( sb, textValue );
                sb.append( "</" );
                sb.append( arg.name );
                sb.append( ">\r\n" );
                outArgIndex++;
            }
        }
        sb.append( "</m:" );
        sb.append( action.name );
        sb.append( "Response>\r\n" );
        sb.append( "</SOAP-ENV:Body></SOAP-ENV:Envelope>" );
        return sb.toString();
    }

    /**
     * Reads the body in one of two modes, chosen by contentLength, and decodes it as UTF-8. Either
     * mode stops at a 200000-byte limit.
     */
    private String readSoapRequest( InputStream is, int contentLength ) throws CodedUpnpException, HttpErrorException {
        int offset, count;
        byte [] soapBytes;

        // Stream mode reads 8096-byte chunks until end of stream. The limit is checked before each
        // write, so the buffer never goes past 200000 bytes.
        if( contentLength == 0 ) {
            // No Content-Length: read until end of stream.
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            byte [] buf = new byte[8096];
            while( true ) {
                try {
                    count = is.read( buf, 0, buf.length );
                } catch (IOException e) {
                    throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "POST data ended prematurely." );
                }
                if( count == -1 ) break;
                // Example: 195000 bytes buffered plus a full chunk of 8096 makes 203096, which is
                // over 200000 and rejected.
                if( ostr.size() + count > 200000 ) {
                    throw new CodedUpnpException( CodedUpnpException.ARGUMENT_VALUE_TOO_LONG, "SOAP request exceeded 200k limit." );
                }
                ostr.write( buf, 0, count );
            }
            soapBytes = ostr.toByteArray();
        } else {
            // A declared length over the limit is rejected before the array is allocated.
            if( contentLength > 200000 ) {
                throw new CodedUpnpException( CodedUpnpException.ARGUMENT_VALUE_TOO_LONG, "SOAP request exceeded 200k limit." );
            }
            soapBytes = new byte[ contentLength ];
            offset = 0;
            try {
                // Loops because read may return fewer bytes than asked for. End of stream before
                // the declared length is reached gives a 400.
                while( offset != soapBytes.length ) {
                    count = is.read( soapBytes, offset, contentLength - offset );
                    if( count == -1 ) {
                        throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "POST data ended prematurely." );
                    }
                    offset += count;
                }
            } catch (Exception e) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR, "POST data ended prematurely." );
            }
        }
        try {
            // Always decoded as UTF-8, whatever charset the request declares.
            return new String( soapBytes, 0, soapBytes.length, "UTF-8" );
        } catch (UnsupportedEncodingException e1) {
            Log.error(e1);
            throw new HttpErrorException( HttpErrorException.INTERNAL_SERVER_ERROR );
        }
    }

    /**
     * A present NT header marks a new subscription; without it the request is handled as a renewal
     * of an existing SID.
     */
    public HttpEntity subscribe( String relativePath, HttpRequest request, HttpResponse response ) throws HttpErrorException {
        // GENA subscribe request

        String callback = getOptionalHeader( request, "CALLBACK" );
        String nt = getOptionalHeader( request, "NT" );
        String sid = getOptionalHeader( request, "SID" );
        String timeoutLiteral = getOptionalHeader( request, "TIMEOUT" );
        // The timeout defaults to 90 seconds. "Second-300" gives 300. A value that won't parse,
        // such as "Second-infinite", leaves 90, because timeout is set before parsing and the
        // exception is swallowed.
        if( timeoutLiteral == null ) timeoutLiteral = "90";
        int timeout = 90;
        try {
            if( timeoutLiteral.startsWith( "Second-" ) ) {
                timeoutLiteral = timeoutLiteral.substring( 7 );
            }
            timeout = Integer.parseInt( timeoutLiteral );
        } catch( Exception e ) {
            // ignore
        }

        String dateHeader = HttpDateFormatter.format(new Date());

        // A new subscription needs NT exactly "upnp:event" (otherwise 412) and a CALLBACK
        // (otherwise 400), and must not carry a SID (400).
        if( nt != null ) {
            // New subscription
            if( !"upnp:event".equals( nt ) ) {
                throw new HttpErrorException( HttpErrorException.PRECONDITION_FAILED_ERROR ); // invalid NT header.
            }
            if( callback == null ) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR );
            }
            if( sid != null ) {
                throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR ); // requested new subscription, but passed SID header.
            }
            // The SID sent back comes from the new subscription object, and the TIMEOUT header
            // echoes the parsed timeout.
            UpnpSubscription subscription = addSubscription( callback, timeout );
            sid = subscription.getSubscriptionID();
            response.addHeader( "DATE", dateHeader );
            response.addHeader( "SERVER", OkHttpClientInstance.getUserAgentString( this.context ) );
            response.addHeader( "SID", sid );
            response.addHeader( "TIMEOUT", "Second-" + Integer.toString( timeout ) );
            Log.debug( "SUBSCRIBE " + sid + " " + request.getRequestLine().getUri() );
        } else {
            // Re-subscription
            if( sid == null ) {
                throw new HttpErrorException( HttpErrorException.PRECONDITION_FAILED_ERROR ); // SID header required
            }
            // An unknown SID, or one already pruned as terminated, gives a 412.
            UpnpSubscription subscription = getSubscription( sid );
            if( subscription == null ) {
                throw new HttpErrorException( HttpErrorException.PRECONDITION_FAILED_ERROR ); // No such subscription
            }
            subscription.renew( timeout );
            response.addHeader( "DATE", dateHeader );
            response.addHeader( "SERVER", OkHttpClientInstance.getUserAgentString( this.context ) );
            response.addHeader( "SID", sid );
            response.addHeader( "TIMEOUT", "Second-" + Integer.toString( timeout ) );
            Log.debug( "SUBSCRIBE (renewed) " + sid + " " + request.getRequestLine().getUri() );
        }

        return new ByteArrayEntity( new byte[0] ); // OK
    }

    /**
     * Returns an empty OK body even when the SID is missing or matches nothing; a null SID matches
     * nothing because equals(null) is false.
     */
    public HttpEntity unsubscribe( String relativePath, HttpConnection connection, HttpRequest request, HttpResponse response) throws HttpErrorException {

        // GENA unsubscribe request

        String sid = getOptionalHeader( request, "SID" );

        UpnpSubscription subscription = removeSubscription( sid );
        if( subscription != null ) {
            subscription.unsubscribe();
        }

        Log.debug( "UNSUBSCRIBE " + sid + " " + request.getRequestLine().getUri() );
        return new ByteArrayEntity( new byte[0] ); // OK
    }

    /**
     * The subscription is built outside the lock, and dead entries are trimmed before it is added.
     */
    private UpnpSubscription addSubscription( String callbackUrl, int timeout ) {
        UpnpSubscription subscription = new UpnpSubscription( eventData, callbackUrl, timeout );
        synchronized( this.subscriptions ) {
            trimDeadSubscriptions();
            this.subscriptions.add( subscription );
        }
        return subscription;
    }

    private void trimDeadSubscriptions() {
        synchronized( this.subscriptions ) {
            // Java locks are reentrant, so callers that already hold the list lock can call this
            // safely. After a removal, i-- rechecks the element that shifted into slot i; with
            // [dead, dead, live], both dead entries are removed.
            for( int i = 0; i < this.subscriptions.size(); i++ ) {
                if( this.subscriptions.get(i).isSubscriptionTerminated() ) {
                    this.subscriptions.remove( i );
                    i--;
                }
            }
        }
    }

    /**
     * Removes and returns the first subscription whose ID matches, after pruning terminated ones.
     */
    private UpnpSubscription removeSubscription( String sid ) {
        synchronized( subscriptions ) {
            trimDeadSubscriptions();
            for( int i = 0; i < subscriptions.size(); i++ ) {
                UpnpSubscription s = this.subscriptions.get(i);
                if( s.getSubscriptionID().equals( sid ) ) {
                    this.subscriptions.remove( i );
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Unlike removeSubscription, this leaves the match in the list; renewal works on the returned
     * object.
     */
    private UpnpSubscription getSubscription( String sid ) {
        synchronized( subscriptions ) {
            trimDeadSubscriptions();
            for( int i = 0; i < subscriptions.size(); i++ ) {
                UpnpSubscription s = this.subscriptions.get(i);
                if( s.getSubscriptionID().equals( sid ) ) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty string, when the header is absent, so callers can tell absence
     * from an empty value.
     */
    private static String getOptionalHeader( HttpRequest request, String name ) {
        Header h = request.getFirstHeader( name );
        if( h == null ) {
            return null;
        }
        return h.getValue();
    }

    /**
     * Same lookup as getOptionalHeader, but a missing header throws a 400.
     */
    private static String getRequiredHeader( HttpRequest request, String name ) throws HttpErrorException {
        Header h = request.getFirstHeader( name );
        if( h == null ) {
            throw new HttpErrorException( HttpErrorException.BAD_REQUEST_ERROR );
        }
        return h.getValue();
    }

    /**
     * Each subclass supplies this; it becomes the namespace of every SOAP response element.
     */
    @Override
    public abstract String getServiceUri();
}
