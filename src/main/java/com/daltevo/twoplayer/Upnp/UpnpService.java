/*
 * Represents one service of a UPnP device: it resolves the service's SCPD, control and event URLs
 * against the device, loads the SCPD on a worker thread, encodes SOAP action requests, posts them
 * to the control URL and parses each reply through nested SAX parsers (envelope, body, action
 * response or fault, arguments). An action can only be invoked after beginGetSCPD has stored a
 * description, because prepareScpd throws until then. The lookup form preparedScpdDescription,
 * which executeStreamedRequest, getStateVariable and supportsAction read, is created only inside
 * prepareScpd, which beginInvokeAction calls. Event delivery goes through a UpnpEventServer whose
 * callbacks are forwarded to a single listener, and setIdle switches its subscription on or off.
 */
package com.daltevo.twoplayer.Upnp;

import android.content.Context;

import com.daltevo.twoplayer.Log;
import com.daltevo.twoplayer.R;
import com.daltevo.twoplayer.TwoPlayerHttpClient;
import com.daltevo.twoplayer.Utility;
import com.daltevo.twoplayer.asyncio.AsyncOperation;
import com.daltevo.twoplayer.asyncio.WorkerThread;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParser;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.twoplayer.saxhelpers.StructuredSaxTextParser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpService 
{
	/**
	 * Lookup form of scpdDescription, built once by prepareScpd and then reused for action
	 * lookups, getStateVariable and supportsAction.
	 */
	private PreparedScpdDescription preparedScpdDescription;
	/**
	 * Set only when an SCPD load completes without exception; while non-null, isReady is true and
	 * beginGetSCPD answers without loading again.
	 */
	private UpnpScpdDescription scpdDescription;
	/**
	 * Used both as the prefix of the SOAPACTION header and as the u: namespace of the action
	 * element in the request body.
	 */
	String serviceType="";
	String serviceId="";
	Context context;
	UpnpDevice device;
	URL scpdURL;
	URL controlURL;
	URL eventSubURL;
	/**
	 * Created lazily by executeRequest or executeStreamedRequest, shared by both, and closed in
	 * close.
	 */
	WorkerThread serviceThread;
	UpnpEventServer eventServer;
	/**
	 * While true, a newly created event server is not subscribed; setIdle unsubscribes or
	 * resubscribes when this changes.
	 */
	boolean idle;
	
	/**
	 * Thread used for SCPD loading; it can be supplied through setWorkerThread, and otherwise
	 * beginGetSCPD creates serviceWorkerThread and uses that.
	 */
	WorkerThread workerThread;
	/**
	 * Holds only the thread this service created itself, so close shuts down that thread and
	 * leaves an externally supplied workerThread running.
	 */
	WorkerThread serviceWorkerThread;
	/**
	 * On failure the description passed is null; on the cached path the call happens synchronously
	 * on the caller's thread.
	 */
	public interface EndGetSCPDListener 
	{
		void onEndGetSCPD(Exception e, UpnpScpdDescription upnpScpd);
	}
	/**
	 * result holds the out-argument values in SCPD declaration order, each converted by its
	 * argument's FromString; e is non-null when the call failed.
	 */
	public interface EndInvokeAction 
	{
		void OnEndInvokeAction(Exception e, Object[] result);
	}
	/**
	 * Result object of the fault parsers; ParseSoapResponse tells it apart from a normal Object[]
	 * result by its exact class.
	 */
	private static class UpnpServerFault
    {
		int errorCode;
		String description;
		
		public int getErrorCode()
    	{
    		return errorCode;
    	}
    	public String getDescription()
    	{
    		return description;
    	}
		
		public UpnpServerFault(int errorCode, String description)
		{
			this.errorCode = errorCode;
			this.description = description;
		}
    }
	/**
	 * Reads the errorCode and errorDescription text children of a UPnPError element; a missing
	 * child leaves the code at 0 or the description null.
	 */
	private static class UpnpErrorParser extends StructuredSaxParser
	{
		int errorCode;
		String description;
		
		@Override
		public boolean startChildElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("errorCode") || localName.equals("errorDescription"))
    		{
    			push(new StructuredSaxTextParser());
    			return true;
    		}
    		else   return false;
		}

		@Override
		public void endChildElement(String namespaceURI, String localName,
				String qName, Object obj) throws SAXException 
		{
			// obj is the text gathered by the StructuredSaxTextParser pushed for this child; a
			// non-numeric code makes parseInt throw NumberFormatException, which executeRequest
			// wraps as "Invalid device response."
			if (localName.equals("errorCode"))
    			errorCode=Integer.parseInt((String)obj);
    		else if (localName.equals("errorDescription"))
    			description=(String)obj;
		}
		@Override
		public void endElement()
		{
			// The fault is built when UPnPError closes, whether or not both children were present.
			setResult(new UpnpServerFault(errorCode, description));
		}
	}
	private static class SoapFaultDetailParser extends StructuredSaxParser
	{
		public SoapFaultDetailParser()
		{
			// Default result so that a detail element without a UPnPError child still yields a
			// fault with code -99 instead of a null result.
			setResult(new UpnpServerFault(-99,"Unexpected error."));
		}
		@Override
		public boolean startChildElement(String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("UPnPError"))
			{
				push(new UpnpErrorParser());
				return true;
			}
			else
			{
				return false;
			}
		}
		@Override
		public void endChildElement(String namespaceURI, String localName,
				String qName, Object obj) throws SAXException 
		{
			// Replaces the default fault with the one parsed from UPnPError.
			if (localName.equals("UPnPError"))
				setResult(obj);
		}
		@Override
		public void endElement()
		{
		}
	};
	private static class SoapFaultParser extends StructuredSaxParser
	{
		@Override
		public boolean startChildElement(String nsuri, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("detail"))
			{
				push(new SoapFaultDetailParser());
				return true;
			}
			else
			{
				return false;
			}
		}
		@Override
		public void endChildElement(String nsuri, String localName,
				String qName, Object obj) throws SAXException 
				{
			if (localName.equals("detail"))
				setResult(obj);
				}
	};
	/**
	 * Matches the reply's child elements to the action's out arguments by position, skipping the
	 * in arguments first; this relies on all in arguments being declared before any out argument.
	 */
	private static class SoapResponseParameterParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		Vector<Object> vectorResult;
		
		int currentArgument;
		public SoapResponseParameterParser(PreparedScpdAction action)
		{
			this.action=action;
			currentArgument=0;
			vectorResult=new Vector<Object>(5);
			// For arguments [In A, In B, Out C] the loop stops with currentArgument at 2, so the
			// first reply child is read as C.
			while (currentArgument<action.arguments.length && action.arguments[currentArgument].direction == UpnpScpdActionArgumentDirection.In)
				currentArgument++;
		}
		@Override
		public boolean startChildElement(String nsuri, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			// More child elements than declared arguments is rejected here.
			if (currentArgument>=action.arguments.length)
				throw new SAXException("Too many parameters in SOAP response.");
			PreparedScpdArgument a = action.arguments[currentArgument];
			// An In argument after the first Out means the declaration order assumed above does
			// not hold.
			if (a.direction != UpnpScpdActionArgumentDirection.Out)
				throw new SAXException("SCPD action argument declarations are malformed.");
			// A name mismatch is only logged; the value is still assigned by position.
			if (!localName.equals(a.name))
			{
				Log.debug("Soap parameter doesn't match corresponding SCPD declaration: %s,%s",a.name,localName);
			}
			push(new StructuredSaxTextParser());
			return true;
		}
		@Override
		public void endChildElement(String nsuri, String localName,
				String qName, Object obj) throws SAXException
		{
			// Reads the same index that startChildElement used for this child, then advances it
			// for the next one.
			PreparedScpdArgument a = action.arguments[currentArgument];

			currentArgument++;
			try
			{
				// FromString converts the text to the declared type; its ParseException is
				// rewrapped as a SAXException so the parse driver reports it.
				Object value = a.FromString((String)obj);
				vectorResult.add(value);
			} catch (ParseException e)
			{
				throw new SAXException("SOAP response parameter is in an invalid format.",e);
			}
		}
		@Override
		public void endElement() throws SAXException
		{
			Object [] o = new Object[vectorResult.size()];
			o = vectorResult.toArray(o);
			// For example, an action declaring two out arguments whose reply carries one child
			// fails here with counts 2 and 1.
			if (o.length != action.getNumberOfOutParameters())
				throw new SAXException(String.format("Invalid soap response for action %s. Expecting %d argumenst but %d were returned.",action.name,action.getNumberOfOutParameters(),o.length));
			setResult(o);
		}
	}
	/**
	 * Accepts a SOAP Fault, an element named action name plus "Response", or an element named
	 * exactly as the action; the last two are both parsed as out-argument lists, so the result is
	 * either a UpnpServerFault or an Object[].
	 */
	private static class SoapActionParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		String responseName;
		
		public SoapActionParser(PreparedScpdAction action)
		{
			this.action=action;
			// For an action named "Play" the expected element is "PlayResponse".
			responseName = action.name+"Response";
		}
		@Override
		public boolean startChildElement(String nsuri, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("Fault") && nsuri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				push(new SoapFaultParser());
				return true;
			}
			else if (localName.equals(responseName))
			{
				push(new SoapResponseParameterParser(action));
				return true;
			}
			else if (localName.equals(action.name))
			{
				push(new SoapResponseParameterParser(action));
				return true;
			}
			else
			{
				return false;
			}
		}
		@Override
		public void endChildElement(String nsuri, String localName,
				String qName, Object obj) throws SAXException 
		{
			if (localName.equals("Fault") && nsuri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				setResult(obj);
			}
			else if (localName.equals(responseName))
			{
				setResult(obj);
			}
			else if (localName.equals(action.name))
			{
				setResult(obj);
			}
		}
	}
	/**
	 * Descends only into a Body element in the SOAP envelope namespace and hands it to the action
	 * parser.
	 */
	private static class SoapBodyParser extends StructuredSaxParser
	{
		PreparedScpdAction action;

		public SoapBodyParser(PreparedScpdAction action)
		{
			this.action=action;
		}
		@Override
		public boolean startChildElement(String nsuri, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("Body") && nsuri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				push(new SoapActionParser(action));
				return true;
			}
			else
			{
				return false;
			}
		}
		@Override
		public void endChildElement(String nsuri, String localName,
				String qName, Object obj) throws SAXException 
		{
			if (localName.equals("Body"))
			{
				setResult(obj);
			}
		}
	}
	/**
	 * Root parser given to the driver; the value it ends with becomes the return value of
	 * parser.parse in ParseSoapResponse.
	 */
	private static class SoapEnvelopeParser extends StructuredSaxParser
	{
		PreparedScpdAction action;
		public SoapEnvelopeParser(PreparedScpdAction action)
		{
			this.action=action;
		}
		@Override
		public boolean startChildElement(String nsuri, String localName,
				String qName, Attributes atts) throws SAXException 
		{
			if (localName.equals("Envelope") && nsuri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
				push(new SoapBodyParser(action));
				return true;
			}
			else
			{
				return false;
			}
		}
		@Override
		public void endChildElement(String nsuri, String localName,
				String qName, Object obj) throws SAXException 
		{
			if (localName.equals("Envelope"))
			{
				setResult(obj);
			}
		}
	};
	/**
	 * Each of the three URLs is resolved through device.MakeDeviceURL, so a malformed relative
	 * path makes construction fail with MalformedURLException.
	 */
	public UpnpService(UpnpDevice device, UpnpServiceDescription serviceDesc) throws MalformedURLException
	{
		context = device.getContext();
		this.device = device;
		serviceType = serviceDesc.getServiceType();
		serviceId = serviceDesc.getServiceId();
		scpdURL = MakeAbsoluteUrl(serviceDesc.getScpdURL());
		controlURL = MakeAbsoluteUrl(serviceDesc.getControlURL());
		eventSubURL = MakeAbsoluteUrl(serviceDesc.getEventSubURL());
	}
	HttpClient httpClient;
	/**
	 * The HTTP client comes from TwoPlayerHttpClient.getInstance, so it is only dereferenced here,
	 * not shut down.
	 */
	public void close()
	{
		if (httpClient != null)
		{
			httpClient = null;
		}
		if (serviceThread != null)
		{
			serviceThread.close();
			serviceThread=null;
		}
		if (serviceWorkerThread != null)
		{
			serviceWorkerThread.close();
			// If the SCPD thread is this service's own, it is cleared too so a later beginGetSCPD
			// creates a fresh thread.
			if (workerThread == serviceWorkerThread)
				workerThread = null;
			serviceWorkerThread=null;
		}
		httpClient =null;
	}
	/**
	 * A thread set here is used for later SCPD loads and is not closed by close unless it is the
	 * same object as serviceWorkerThread.
	 */
	void setWorkerThread(WorkerThread thread)
	{
		this.workerThread=thread;
	}
	public WorkerThread getWorkerThread() { return workerThread;}
	public void beginGetSCPD(final EndGetSCPDListener myCallback)
	{
		
		// Cached description: the callback runs immediately on the calling thread.
		if (scpdDescription != null)
		{
			myCallback.onEndGetSCPD(null,scpdDescription);
		}
		else
		{
			if (workerThread == null)
			{
				serviceWorkerThread = new WorkerThread("UPNPService worker thread");
				workerThread = serviceWorkerThread;
			}
			workerThread.Execute(new AsyncOperation() 
			{
				// Written in run on the worker thread and read in onComplete.
				UpnpScpdDescription result;
				@Override
				public void run() throws Exception 
				{
	        		try
	        		{
	        			result = UpnpScpdDescription.Load(scpdURL);
	        			return;
	        		} catch (Exception e)
	        		{
	        			// Logs and rethrows so onComplete receives the exception.
	        			Log.error("Can't read SCPD for " + scpdURL.toExternalForm(),e);
	        			throw e;
	        		}
				}
				
				@Override
				public void onComplete(Exception exception) 
				{
					// Only a successful load is cached; after a failure scpdDescription stays null
					// and the next call loads again.
					if (exception == null)
					{
						 scpdDescription = result;
					}
            		
        			myCallback.onEndGetSCPD(exception, result);
				}
			});
		}
	}
	
	/**
	 * Reads preparedScpdDescription, which exists only after beginInvokeAction has run
	 * prepareScpd.
	 */
	public UpnpScpdStateVariable getStateVariable(String varname)
	{
		return preparedScpdDescription.getStateVariable(varname);
	}
	/**
	 * Parses a whole reply string; a UpnpServerFault result becomes a thrown
	 * UpnpServerFaultException whose message fills the server_error_format_string resource with
	 * the description and code, with a period appended, so "Invalid Action" becomes "Invalid
	 * Action.".
	 */
	private Object[] ParseSoapResponse(PreparedScpdAction action, String text) throws SAXException, UpnpServerFaultException
	{
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		SoapEnvelopeParser p = new SoapEnvelopeParser(action);
		
		Object obj = parser.parse(text, p);
		if (obj != null && obj.getClass().equals(UpnpServerFault.class))
		{
			UpnpServerFault fault = (UpnpServerFault)obj;
			String error = fault.getDescription() != null ? fault.getDescription() : "";
			if (error.length() > 0 && !error.endsWith("."))
				error = error + ".";
			throw new UpnpServerFaultException(fault.getErrorCode(),String.format(context.getResources().getString(R.string.server_error_format_string), error,fault.getErrorCode()));
		}
		// When no recognized envelope was found this is null, which executeRequest's onComplete
		// turns into "Invalid device response.".
		return (Object[])obj;
	}
	/**
	 * Same handling as the string overload, but parses directly from the response stream.
	 */
	private Object[] ParseSoapResponse(PreparedScpdAction action, InputStream stream) throws SAXException, UpnpServerFaultException
	{
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		SoapEnvelopeParser p = new SoapEnvelopeParser(action);
		
		Object obj = parser.parse(stream, p);
		if (obj != null && obj.getClass().equals(UpnpServerFault.class))
		{
			UpnpServerFault fault = (UpnpServerFault)obj;
			String error = fault.getDescription() != null ? fault.getDescription() : "";
			if (error.length() > 0 && !error.endsWith("."))
				error = error + ".";
			throw new UpnpServerFaultException(fault.getErrorCode(),String.format(context.getResources().getString(R.string.server_error_format_string), error,fault.getErrorCode()));
		}
		return (Object[])obj;
	}
	public boolean isReady() { return scpdDescription!=null;}
	/**
	 * Builds preparedScpdDescription on first use and then runs step2 synchronously on the
	 * caller's thread.
	 */
	private void prepareScpd(Runnable step2) throws UpnpException 
	{
		// this function will prepare the scpd structure for use
		// if not initialized, initializes
		if (scpdDescription==null) throw new UpnpException("Invalid state. SCPD description is not valid.");
		if (preparedScpdDescription==null)
		{
			preparedScpdDescription = new PreparedScpdDescription(scpdDescription);
		}
		step2.run();
	}
	/**
	 * Only a missing SCPD is thrown to the caller; an unknown action or a bad argument value is
	 * reported through myCallback, synchronously on the calling thread.
	 */
	public void beginInvokeAction(String actionName, Object [] args, final EndInvokeAction myCallback) throws UpnpException
	{
		final String myActionName = actionName;
		final Object [] myArgs = args;

		prepareScpd(new Runnable() {public void run() 
		{

			
			try
			{
				PreparedScpdAction action = preparedScpdDescription.getAction(myActionName);
				if (action == null) throw new UpnpException("No such action: " + myActionName);
				
				String soapRequest = encodeActionRequest(action,myArgs);
				executeRequest(action, soapRequest, myCallback);
			} catch (Exception e)
			{
				myCallback.OnEndInvokeAction(e, null);
			}
			
		}});
	}
	/**
	 * Fetches the shared client once and caches it until close clears the field.
	 */
	public HttpClient getHttpClient()
	{
		if (httpClient != null)
			return httpClient;
		httpClient = TwoPlayerHttpClient.getInstance();
		return httpClient;
	}
	/**
	 * processStream runs on the service thread and its return value is stored in result;
	 * onComplete is always called afterwards, preceded by onError when the request failed.
	 */
	public abstract static class StreamedRequestProcessor
	{
		public abstract Object processStream(long contentLength, InputStream is) throws Exception;
		public abstract void onComplete(Object result);
		public abstract void onError(Exception e);
		
		Object result;
		Exception exception;
	}
	/**
	 * Unlike beginInvokeAction, lookup and encoding errors are thrown here directly rather than
	 * passed to the processor.
	 */
	public void executeStreamedRequest(String actionName, Object [] arguments, StreamedRequestProcessor processor) throws UpnpException
	{
		if (serviceThread==null)
			serviceThread=new WorkerThread("UPNP Service Worker");
		PreparedScpdAction action = preparedScpdDescription.getAction(actionName);
		if (action == null) throw new UpnpException("No such action: " + actionName);
		final String mySoapRequest = encodeActionRequest(action,arguments);
		final String myActionName = actionName;
		final StreamedRequestProcessor myProcessor = processor;
		serviceThread.Execute(new AsyncOperation() 
		{
			@Override
			public void run() throws Exception 
			{
    			HttpPost httpPost = new HttpPost(controlURL.toURI());
    			httpPost.addHeader("USER-AGENT",TwoPlayerHttpClient.getUpnpUserAgentString());
    			// This header value is wrapped in quotes, like the one built in
    			// executeRequest.
    			httpPost.addHeader("SOAPACTION", String.format("\"%s#%s\"",serviceType,myActionName));
    			StringEntity requestEntity = new StringEntity(mySoapRequest,"UTF-8");
    			
    			requestEntity.setContentType("text/xml; charset=\"utf-8\"");
    			httpPost.setEntity(requestEntity);
    			
    			HttpResponse httpresponse;

    			try
    			{
            		httpresponse = getHttpClient().execute(httpPost);
            		
        			HttpEntity httpentity = httpresponse.getEntity();
        			
        			InputStream stream = httpentity.getContent();
        			
        			// An empty body is reported as an HTTP error carrying the status line, for
        			// example UpnpHttpException(500, reason) for an error reply with no content.
        			if (httpentity.getContentLength()==0)
        			{
        				stream.close();
        				throw new UpnpHttpException(httpresponse.getStatusLine().getStatusCode(),httpresponse.getStatusLine().getReasonPhrase());
        			}

        			try
        			{
        				myProcessor.result = myProcessor.processStream(httpentity.getContentLength(), stream);
         		
        				stream.close();
        			}
    				catch (UpnpException e)
    				{
    					// A UpnpException from processStream passes through unchanged; any other
    					// exception is wrapped. abort is called in both cases before rethrowing.
    					stream.close();
    					httpPost.abort();
    					throw e;
    				}
    				catch (Exception e2)
    				{
    					stream.close();
    					httpPost.abort();
    					throw new UpnpException("Invalid device response.", e2);
    				}
    			}
    			catch (UpnpException e)
    			{
    				throw e;
    			}
			}

			@Override
			public void onComplete(Exception exception) 
			{
				// After onError, onComplete still runs, with whatever result processStream stored,
				// which stays null if it never returned.
				if (exception!=null)
				{
					// at this point we report network exceptions
					myProcessor.onError(exception);
				}
				myProcessor.onComplete(myProcessor.result);
			}
		});
	}
	/**
	 * Sends an encoded SOAP request on serviceThread and hands the parsed out-argument values, or
	 * the failure, to myCallback.
	 */
	private void executeRequest(PreparedScpdAction action, String soapRequest, final EndInvokeAction myCallback)
	{
		if (serviceThread==null)
			serviceThread=new WorkerThread("UPNPService worker thread");
		final PreparedScpdAction myAction = action;
		final String mySoapRequest = soapRequest;
		
		serviceThread.Execute(new AsyncOperation() 
		{
			Object [] result;
			@Override
			public void run() throws Exception 
			{

		   		final HttpClient httpclient = getHttpClient();
		   		
    			HttpPost httpPost = new HttpPost(controlURL.toURI());
    			httpPost.addHeader("USER-AGENT",TwoPlayerHttpClient.getUpnpUserAgentString());
    			httpPost.addHeader("SOAPACTION", String.format("\"%s#%s\"",serviceType,myAction.name));
    			StringEntity requestEntity = new StringEntity(mySoapRequest,"UTF-8");
    			
    			requestEntity.setContentType("text/xml; charset=\"utf-8\"");
    			httpPost.setEntity(requestEntity);
    			
    			HttpResponse httpresponse;

    			// Logs the outgoing request body with the control URL.
    			Log.ioRequest("soapRequest",controlURL.toString(),mySoapRequest);
    			
    			try
    			{
            		httpresponse = httpclient.execute(httpPost);
            		
        			HttpEntity httpentity = httpresponse.getEntity();
        			httpentity.getContentEncoding();
        			
        			InputStream stream = httpentity.getContent();

        			if (httpentity.getContentLength()==0)
        			{
        				stream.close();
        				throw new UpnpHttpException(httpresponse.getStatusLine().getStatusCode(),httpresponse.getStatusLine().getReasonPhrase());
        			}
	       			try
	    			{
	           			// With the log writer enabled the whole reply is read into a string so it
	           			// can be logged before parsing; otherwise it is parsed straight from the
	           			// stream. Both paths produce the same result.
	           			if (Log.getIsLogWriterEnabled())
	            		{
	            			String s = Utility.StreamToString(stream);
	 
	            			Log.ioReply("soapReply",controlURL.toString(),httpresponse.getAllHeaders(),s);
	            			result = ParseReply(s, myAction);
	            		}
	            		else
	            		{
	            			result = ParseReply(stream,myAction);
	            		}
	        			stream.close();
	    			}
    				catch (UpnpException uu)
    				{
    					stream.close();
    					httpPost.abort();
    					throw uu;
    				}
    				catch (Exception e)
    				{
    					stream.close();
    					httpPost.abort();
    					throw new UpnpException("Invalid device response.",e);
    				}

        		} catch (Exception e)
    			{
    				
        			// Logs and rethrows so onComplete receives the exception.
        			Log.error("soapException", e);
        			throw e;
    			}
			}

			Object [] ParseReply(String httpReply, PreparedScpdAction action) throws Exception
			{
				return ParseSoapResponse(action, httpReply);
			}
			Object [] ParseReply(InputStream httpReplyStream, PreparedScpdAction action) throws Exception
			{
				return ParseSoapResponse(action, httpReplyStream);
			}

			@Override
			public void onComplete(Exception exception) 
			{
				// Any failure leaves result null, so the callback always gets the generic message
				// with the original exception, such as a UpnpServerFaultException from a SOAP
				// fault, as its cause.
				if (result==null)
					exception = new Exception("Invalid device response.",exception); 
				myCallback.OnEndInvokeAction(exception, result);
			}
					
		});
	}
	/**
	 * Consumes args in order for In arguments only; for arguments [In InstanceID, Out X] and args
	 * {0} the body holds one InstanceID element. Too few args, or a value ToString rejects,
	 * becomes a UpnpException naming the argument.
	 */
	private String encodeActionRequest(PreparedScpdAction action, Object [] args) throws UpnpException
	{
		StringBuilder soap = new StringBuilder();
		soap.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		soap.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n");
		soap.append("<s:Body>\r\n");
		soap.append("<u:").append(action.name).append(" xmlns:u=").append(XmlHelpers.EncodeXmlAttribute(serviceType)).append(">\r\n");
		int arg = 0;
		for (int i=0; i<action.arguments.length; i++)
		{
			PreparedScpdArgument a = action.arguments[i];
			try
			{
				if (a.direction == UpnpScpdActionArgumentDirection.In)
				{
					soap.append("<").append(a.name).append(">");
					// Each value is formatted by its argument's ToString and then escaped as XML
					// text.
					soap.append(XmlHelpers.EncodeXmlText(a.ToString(args[arg++])));
					soap.append("</").append(a.name).append(">\r\n");
				}
			} catch (Exception e)
			{
				throw new UpnpException(String.format("Illegal value supplied for argument %s",a.name),e);
			}
		}
		soap.append("</u:").append(action.name).append(">\r\n");
		soap.append("</s:Body>\r\n");
		soap.append("</s:Envelope>");
		return soap.toString();
	}
	private URL MakeAbsoluteUrl(String url) throws MalformedURLException 
	{
		return device.MakeDeviceURL(url);
	}
	public String getServiceId()
	{
		return serviceId;
	}
	public String getServiceType()
	{
		return serviceType;
	}
	public URL getScpdURL()
	{
		return scpdURL;
	}
	public URL getControlURL()
	{
		return controlURL;
	}
	public URL getEventSubURL()
	{
		return eventSubURL;
	}
	public UpnpDevice getDevice()
	{
		return device;
	}
	/**
	 * Reads the context from the device on each call rather than from the context field.
	 */
	public Context getContext()
	{
		return device.getContext();
	}
	/**
	 * Like getStateVariable, this needs preparedScpdDescription to have been built by
	 * beginInvokeAction.
	 */
	public boolean supportsAction(String actionName)
	{
		return this.preparedScpdDescription.supportsAction(actionName);
	}

	public interface UpnpEventListener
	{
		public void onError(Exception e);
		public void onEvent(List<UpnpEventProperty> changesList);
	}
	UpnpEventListener listener;
	/**
	 * Forwards event server callbacks to whichever listener is current; while it is null, events
	 * and errors are dropped.
	 */
	UpnpEventServer.EventServerListener eventServerListener = new UpnpEventServer.EventServerListener()
	{
		@Override
		public void onError(Exception e) 
		{
			if (listener != null)
				listener.onError(e);
		}

		@Override
		public void onEvent(List<UpnpEventProperty> propertiesList) 
		{
			if (listener != null)
				listener.onEvent(propertiesList);
		}
	};
	/**
	 * Acts only when the listener changes: any existing event server is shut down and, for a
	 * non-null listener, a new one is created for currentIp and subscribed unless the service is
	 * idle. Passing the same listener again does nothing, even with a different currentIp.
	 */
	public void listenToEvents(int currentIp, UpnpEventListener listener) throws HttpException 
	{
		if (this.listener != listener)
		{
			if (this.eventServer != null)
			{
				this.eventServer.shutdown();
				eventServer = null;
			}
			this.listener = listener;

			if (this.listener != null)
			{
				this.eventServer = new UpnpEventServer(this, currentIp);
				this.eventServer.setEventServerListener(eventServerListener );
				if (!idle)
					this.eventServer.subscribe();
			}
		}
		
	}
	/**
	 * Acts only on a change of state, and only if an event server exists: going idle unsubscribes
	 * and leaving idle subscribes again.
	 */
	public void setIdle(boolean idle)
	{
		if (this.idle != idle)
		{
			this.idle = idle;
			if (this.eventServer != null)
			{
				if (idle)
					this.eventServer.unsubscribe();
				else
					this.eventServer.subscribe();
			}
		}
	}
}
