package com.daltevo.upnp;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.daltevo.asyncio.AsyncOperation;
import com.daltevo.asyncio.WorkerThread;
import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netcaster.R;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;
import com.daltevo.saxhelpers.StructuredSaxTextParser;
import com.daltevo.twoplayerservice.ClientDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpService
	{
	/**
	 * Async operation callback for getSCPD
	 */
	public static interface EndGetSCPDListener
		{
		public void onEndGetSCPD(Exception status, UpnpScpdDescription scpd);
		}
	
	/**
	 * Construct a upnp service from explicit URLs
	 * @param context
	 * @param serviceType
	 * @param serviceId
	 * @param ubaseURL
	 * @param uscpdURL
	 * @param controlURL
	 * @param eventSubURL
	 * @throws MalformedURLException
	 */
	public UpnpService (
		Context context,
		String serviceType,
		String serviceId,
		String ubaseURL,
		String uscpdURL,
		String controlURL,
		String eventSubURL
		)
			throws MalformedURLException
		{
		this.context = context;
		this.serviceType =  serviceType;
		this.serviceId = serviceId;
		// The control URL is not resolved against the base, so it must be absolute here.
		this.controlURL = new URL(controlURL);
		// baseUrl must be set before the two makeRelativeUrl calls, which resolve against it.
		// Without it, a relative SCPD or event path would fail as malformed.
		this.baseUrl = new URL(ubaseURL);
		this.scpdURL =  makeRelativeUrl(uscpdURL);
		this.eventSubURL =  makeRelativeUrl(eventSubURL);		
		}
	
	/** <p>Construct a upnp service accessor from a device info. Will throw an exception if this device
	 * does not provide the nominated service.
	 * @param context app context
	 * @param session Upnp device
	 * @param type service uri string
	 * @param myScpdResourceId resource id of resource containing service descriptor representing a predefined type. Can be 0 if purely dynamic.
	 * @exception CodedUpnpException describing reason for failure
	 */
	public UpnpService(
		Context context,
		ClientDeviceInfo session,
		String type,
		int myScpdResourceId
		) 
			throws CodedUpnpException
		{
		ClientDeviceInfo.ServiceInfo serviceInfo = session.getServiceInfo(type);
		if(serviceInfo == null)
			{
			throw new CodedUpnpException(CodedUpnpException.NO_SUCH_SERVICE,
				"Device does not provide a service of type  " + type
				);
			}

		this.context = context;
		// serviceId is not set by this constructor and keeps its field default.
		this.serviceType = serviceInfo.getServiceType();
		
		try
			{
			// The service URL is resolved against the device's URL base. Example: base ".../dev/"
			// with "ctl" gives ".../dev/ctl"; an absolute service URL replaces the base.
			baseUrl = new URL(session.getUrlBase());
			controlURL = new URL(baseUrl, serviceInfo.getServiceUrl());
			}
		catch(MalformedURLException e)
			{
			throw new CodedUpnpException(
				CodedUpnpException.ACTION_FAILED,
				"Device has malformed service URI: " + serviceInfo.getServiceType()
				);
			}
		try
			{ scpdURL = makeRelativeUrl(serviceInfo.getScpdUrl()); }
		catch(MalformedURLException e)
			{
			throw new CodedUpnpException(
				CodedUpnpException.ACTION_FAILED,
				"Invalid service description URL."
				);
			}
		try
			{
			// Event subscription is optional. When it is absent or malformed, eventSubURL stays
			// null and construction still succeeds.
			if(serviceInfo.getEventSubUrl() != null)
				eventSubURL =  makeRelativeUrl(serviceInfo.getEventSubUrl());		
			}
		catch(Throwable e) {}
		
		// With resource 0 the service has no SCPD until loadSCPD or beginGetSCPD succeeds, and
		// isReady returns false until then.
		if(myScpdResourceId != 0)
			scpdDescription = loadScpdDescription(context, myScpdResourceId);
		}

	/**
	 * Parsed descriptions are cached per raw resource id for the whole process and shared by all
	 * instances. Locking the cache means concurrent constructors parse a resource only once. If
	 * load throws, nothing is cached and the stream is still closed.
	 */
	private static UpnpScpdDescription loadScpdDescription(Context context, int myScpdResourceId) throws CodedUpnpException
		{
		synchronized(descriptionCache)
			{
			UpnpScpdDescription cachedDescription = descriptionCache.get(myScpdResourceId);
			if(cachedDescription == null)
				{
				Resources resources = context.getResources();
				InputStream instream = resources.openRawResource(myScpdResourceId);
				try { cachedDescription = UpnpScpdDescription.load(instream); }
				finally
					{ try { instream.close(); } catch(IOException e) {} }
				}
			descriptionCache.put(myScpdResourceId, cachedDescription);
			return cachedDescription;
			}
		}

	/**
	 * Get the app context of this service
	 * @return
	 */
	public Context getContext() { return context; }
	
	/**
	 * Close this object's worker threads
	 */
	public void close()
		{
		// Only threads this object created are closed; a thread given through setWorkerThread
		// belongs to whoever supplied it.
		if(serviceThread != null)
			{
			serviceThread.close();
			serviceThread = null;
			}
		if(serviceWorkerThread != null)
			{
			serviceWorkerThread.close();
			if(workerThread == serviceWorkerThread)
				workerThread = null;
			serviceWorkerThread = null;
			}
		}

	/**
	 * Set the worker thread
	 * @param myWorkerThread
	 */
	void setWorkerThread(WorkerThread myWorkerThread)
		{
		workerThread = myWorkerThread;
		}
	
	/**
	 * Get the worker thread
	 * @return the worker thread
	 */
	public WorkerThread getWorkerThread ()
		{
		return workerThread;
		}
	
	/**
	 * Explicitly fetch the XML SCPD description of this service from the server
	 * @throws CodedUpnpException
	 */
	public void loadSCPD()
		throws CodedUpnpException
		{
		scpdDescription = UpnpScpdDescription.load(scpdURL);
		}
	
	/**
	 * Begin the asynchronous retrieval of this service's SCPD
	 * @param callback
	 */
	public void beginGetSCPD(EndGetSCPDListener callback)
		{
		// With an SCPD already present, the callback runs at once on the caller's thread;
		// otherwise it runs when the worker finishes. The description is kept only on success, and
		// the callback receives a null description on failure.
		if(scpdDescription != null)
			callback.onEndGetSCPD(null, scpdDescription);
		else
			{
			if(workerThread == null)
				{
				// The new thread is also kept in serviceWorkerThread so close() can shut it down;
				// later calls reuse it through workerThread.
				workerThread = serviceWorkerThread = new WorkerThread("UPNPService worker thread");
				}
		
			workerThread.execute(new AsyncOperation()
				{
				UpnpScpdDescription result;
				
				public void run()
					throws Exception
					{
					try
						{
						result = UpnpScpdDescription.load(scpdURL);
						}
					catch(Exception e)
						{
						Log.error("Can't read SCPD for " + scpdURL.toExternalForm(), e);
						throw e;
						}
					}
			
				public void onComplete(Exception e)
					{
					if(e == null)
						scpdDescription = result;
					callback.onEndGetSCPD(e, result);
					}
				});
			}
		}


	/**
	 * Helper method used to parse an action response and throw the appropriate
	 * exception if a SOAP error is reported.
	 * @param action
	 * @param soapText
	 * @return
	 * @throws SAXException
	 * @throws CodedUpnpException
	 */
	private Object[] parseSoapResponse(PreparedScpdAction action, String soapText)
		throws SAXException, CodedUpnpException
		{
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		Object parseResult = parser.parse(soapText, new SoapEnvelopeParser(action));

		// A null parse result, meaning no recognised response or fault, is returned as null. A
		// fault becomes a CodedUpnpException. Example: description "Invalid Action" with code 401
		// gives "Invalid Action. (UPnP Error U0401).".
		if(parseResult != null)
		{
		if(parseResult.getClass().equals(UpnpServerFault.class))
			{
			UpnpServerFault fault = (UpnpServerFault)parseResult;
			String errorDescription = fault.getDescription() != null ? fault.getDescription() : "";
			if(errorDescription.length() > 0 && !errorDescription.endsWith("."))
				errorDescription += ".";
			throw new CodedUpnpException(
				fault.getErrorCode(),
				String.format(
					"%1$s (UPnP Error U%2$04d).",
					errorDescription,
					fault.getErrorCode()
					));
			}
		}
		return (Object[])parseResult;
		}

	/**
	 * Parse a detected SOAP fault and throw an appropriate exception
	 * @param soapText
	 * @throws SAXException
	 * @throws CodedUpnpException
	 */
	private void parseSoapFault(String soapText)
		throws SAXException, CodedUpnpException
		{
		// Always throws: the device's fault as a CodedUpnpException, or a SAXException when the
		// body carries no fault.
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		// no action is passed: only the fault itself is of interest here
		Object parseResult = parser.parse(soapText, new SoapEnvelopeParser(null));

		if(parseResult != null && parseResult.getClass().equals(UpnpServerFault.class))
		{
		
			UpnpServerFault fault = (UpnpServerFault)parseResult;
			String errorDescription = fault.getDescription() != null ? fault.getDescription() : "";
			if(errorDescription.length() > 0 && !errorDescription.endsWith("."))
				errorDescription += ".";
			throw new CodedUpnpException(
				fault.getErrorCode(),
				String.format(
					"%1$s (UPnP Error U%2$04d).",
					errorDescription,
					fault.getErrorCode()
					));
			}
		throw new SAXException("Expecting SOAP error."); 
		}

	
	/**
	 * Helper method used to parse an action response and throw the appropriate
	 * exception if a SOAP error is reported.
	 * @param action
	 * @param inStream
	 * @return
	 * @throws SAXException
	 * @throws CodedUpnpException
	 */
	public Object[] parseSoapResponse(
		PreparedScpdAction action,
		InputStream inStream
		)
			throws SAXException, CodedUpnpException
		{
		StructuredSaxParserDriver parser = new StructuredSaxParserDriver();
		Object parseResult = parser.parse(inStream, new SoapEnvelopeParser(action));

		// Same handling as the String overload, reading directly from the stream.
		if(parseResult != null)
		{
		if(parseResult.getClass().equals(UpnpServerFault.class))
			{
			UpnpServerFault fault = (UpnpServerFault)parseResult;
			String errorDescription = fault.getDescription() != null ? fault.getDescription() : "";
			if(errorDescription.length() > 0 && !errorDescription.endsWith("."))
				errorDescription += ".";
			throw new CodedUpnpException(
				fault.getErrorCode(),
				String.format(
					"%1$s (UPnP Error U%2$04d).",
					errorDescription,
					fault.getErrorCode()
					));
			}
		}
		return (Object[])parseResult;
		}

	/**
	 * Quickly parse the soap respose to this action from a data stream
	 * @param action
	 * @param inStream
	 * @return
	 * @throws CodedUpnpException
	 */
	public Object[] quickParseSoapResponse(
		PreparedScpdAction action,
		InputStream inStream
		)
			throws CodedUpnpException
		{
		SoapResponseReader reader = new SoapResponseReader(
			inStream, action
			);
		try
			{
			return reader.parse();
			}
		catch(InterruptedIOException e)
			{
			// SocketTimeoutException extends InterruptedIOException, so a read timeout here is
			// also reported as cancellation. A CodedUpnpException is rethrown as is; anything else
			// becomes 772 "Invalid response.".
			throw new OperationCancelledUpnpException(e);
			}
		catch(CodedUpnpException e)
			{
			throw e;
			}
		catch(Exception e)
			{
			throw new CodedUpnpException(
				CodedUpnpException.INVALID_RESPONSE,
				"Invalid response.",
				e
				);
			}
		}

	/**
	 * Determine if this Upnp service is in a valid state
	 * @return <tt>true</tt> if ready (valid), <tt>false</tt> otherwise
	 */
	public boolean isReady() { return scpdDescription != null; }

	private void prepareScpd(Runnable runnable)
		throws CodedUpnpException
		{
		// Fails with 771 before any work when no SCPD is loaded. Otherwise the runnable runs
		// synchronously on the caller's thread, after prepare().
		if(scpdDescription == null)
			throw new CodedUpnpException(
				CodedUpnpException.INVALID_SERVICE_DESCRIPTION,
				"Invalid state. SCPD description is not valid."
				);
		scpdDescription.prepare();
		runnable.run();
		}
	
	/**
	 * Invoke a Upnp action synchronously
	 * @param actionName action name to invoke
	 * @param inVector vector of input objects
	 * @return array of objects representing return data
	 * @throws CodedUpnpException
	 */
	public Object[] invokeAction(
		String actionName,
		Object... inVector
		)
			throws CodedUpnpException
		{
		return invokeAction(null, actionName, inVector);
		}

	/**
	 * Invoke a Upnp action synchronously with override headers
	 * @param explicitHeaders header fields to include with the request
	 * @param actionName action name to invoke
	 * @param inVector vector of input objects
	 * @return array of objects representing return data
	 * @throws CodedUpnpException
	 */
	public Object[] invokeAction(
		Header[] explicitHeaders,
		String actionName,
		Object... inVector
		)
			throws CodedUpnpException
		{
		// Runs the request on the calling thread and blocks until the reply is parsed.
		if(scpdDescription == null)
			throw new CodedUpnpException(
				CodedUpnpException.INVALID_SERVICE_DESCRIPTION,
				"Invalid state. SCPD description is not valid."
				);
		PreparedScpdAction action = scpdDescription.getPreparedAction(actionName);
		if(action == null)
			throw new CodedUpnpException(CodedUpnpException.INVALID_ACTION, "No such action: " + actionName);
		return executeRequest(explicitHeaders, action, encodeActionRequest(action, inVector));
		}
	
	/**
	 * Get the action with the supplied name
	 * @param name the action name
	 * @return the action or null if not found
	 */
	public UpnpScpdAction getAction (String name)
		{
		return scpdDescription != null ? scpdDescription.getAction(name) : null;
		}

	/**
	 * Get the prepared action with the supplied name
	 * @param name the action name
	 * @return the prepared action or null if not found
	 */
	public PreparedScpdAction getPreparedAction(String name)
		{
		return scpdDescription != null
			? scpdDescription.getPreparedAction(name) : null;
		}

	/**
	 * Get the context for a named state variable
	 * @param name the state variable name
	 * @return the context or null if not found
	 */
	public UpnpScpdStateVariable getStateVariableDescription (String name)
		{
		return scpdDescription != null
			? scpdDescription.getStateVariable(name) : null;
		}

	public static interface EndInvokeAction
		{
		void OnEndInvokeAction(Exception e, Object[] result);
		}

	/**
	 * Invoke a Upnp action asynchronously
	 * @param myActionName action name to invoke
	 * @param myArguments vector of input objects
	 * @param myCallback callback to notify when the operation has completed.
	 * @throws CodedUpnpException
	 */
	public void beginInvokeAction(String myActionName, Object[] myArguments, EndInvokeAction myCallback)
		throws CodedUpnpException
		{
		// A missing SCPD is thrown here to the caller. Every later failure, including encoding
		// errors, goes to the callback instead.
		prepareScpd(new Runnable()
			{
			public void run()
				{
				try {
				PreparedScpdAction action = scpdDescription.getPreparedAction(myActionName);
				if(action == null)
					throw new UpnpException("No such action: " + myActionName);
				String soapRequest = encodeActionRequest(action, myArguments);
				executeRequest(null, action, soapRequest, myCallback);
				}
				catch(Exception e)
					{
					myCallback.OnEndInvokeAction(e, null);
					}
				}
			});
		}

	/**
	 * An implementation of this class is passed to the service thread
	 * to asynchronously process a stream returned from the device. The
	 * 'processStream' method is responsible for returning a single
	 * object representing all or part of the stream being processed. 
	 */
	public static abstract class StreamedRequestProcessor
	{
	Exception exception;
	Object result;

	/**
	 * Handle the completion of the request.
	 * @param result object returned by this request. May be null.
	 */
	public abstract void onComplete(Object result);

	/**
	 * Process the input stream representing the long-running response to a streamed request.
	 * Subclasses must implement this method to process the response. They may or may not return
	 * an object representing a reduction of the stream.
	 * @param length the length of the stream or -1 if unknown
	 * @param inputStream the response body stream
	 * @return the result of processing the stream. This may be null
	 * @throws Exception if anything goes wrong
	 */
	public abstract Object processStream(long length, InputStream inputStream) throws Exception;

	/**
	 * Handle an exception that occurred during the execution of the request.
	 * @param exception the Exception that occurred
	 */
	public abstract void onError(Exception exception);
	}

	/**
	 * Execute a streamed request on the service thread. The service thread will remain
	 * blocked for the duration of the call.
	 * @param myActionName name of the action
	 * @param inputs a list of arguments for the request.
	 * @param myProcessor an implementation of a StreamedRequestProcessor that processes the returned
	 * stream and returns an object.
	 * @throws CodedUpnpException if the request cannot be made
	 */
	public void executeStreamedRequest(final String myActionName, Object[] inputs, final StreamedRequestProcessor myProcessor) throws CodedUpnpException
		{
		// Streamed and asynchronous action requests share one lazily created serviceThread, which
		// close() shuts down.
		if(serviceThread == null)
			serviceThread = new WorkerThread("UPNP Service Worker");

		// Pull this from the cached SCPD
		PreparedScpdAction action = scpdDescription.getPreparedAction(myActionName);
		if(action == null)
			throw new CodedUpnpException(CodedUpnpException.INVALID_ACTION, "No such action: " + myActionName);

		// creates the SOAP request
		final String mySoapRequest = encodeActionRequest(action, inputs);
		serviceThread.execute(new AsyncOperation()
			{
			public void run()
				throws Exception
				{
				// Construct specified request
				OkHttpClient cli = OkHttpClientInstance.getInstance();
				RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml;charset=\"utf-8\""), mySoapRequest);
				Request.Builder httpRequestBuilder = new Request.Builder();
				httpRequestBuilder.url(controlURL.toString());
				httpRequestBuilder.post(requestBody);
				httpRequestBuilder.addHeader("USER-AGENT", OkHttpClientInstance.getUserAgentString(context));
				httpRequestBuilder.addHeader("SOAPACTION", String.format("\"%s#%s\"", serviceType, myActionName));

				// Begin execution of the request
				Call httpRequest = cli.newCall(httpRequestBuilder.build());
				try
					{
					onHttpOperationStarted(httpRequest);

					// Execute the request; the body is read as a stream below
					ResponseBody responseBody = httpRequest.execute().body();
					try
						{
						InputStream responseStream = responseBody.byteStream();
						try
							{
							// Hand the body to the stream processor
							myProcessor.result = myProcessor.processStream(responseBody.contentLength(), responseStream);
							responseStream.close();
							}
						catch(UpnpException e) { throw e; }
						catch(Exception e)
							{
							throw new UpnpException(
								context.getString(R.string.invalid_device_response_error),
								e
								);
							}
						}
					finally
						{
						if(responseBody != null)
							responseBody.close();
						}
					}
				finally
					{
					onHttpOperationComplete(httpRequest);
					}
				}

			// onComplete runs even after onError, with whatever result processStream stored, so it
			// does not by itself mean success.
			public void onComplete(Exception e)
				{
				// Report any error, then fire the completion
				if(e != null)
					myProcessor.onError(e);
				myProcessor.onComplete(myProcessor.result);
				}
			});

		}


	private void executeRequest(
		final Header[] extraHeaders,
		final PreparedScpdAction myAction,
		final String mySoapRequest,
		final EndInvokeAction myCallback)
		{
		if(serviceThread == null)
			serviceThread = new WorkerThread("UPNPService worker thread");

		serviceThread.execute(new AsyncOperation()
			{
			Object[] result;

			public void run()
				throws Exception
				{
					OkHttpClient cli = OkHttpClientInstance.getInstance();

					RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml;charset=\"utf-8\""), mySoapRequest);
					Request.Builder httpRequestBuilder = new Request.Builder();
					if(extraHeaders != null)
						for(int i = 0; i < extraHeaders.length; ++i)
							httpRequestBuilder.addHeader(extraHeaders[i].getName(), extraHeaders[i].getValue());

					httpRequestBuilder.url(controlURL.toString());
					httpRequestBuilder.post(requestBody);
					httpRequestBuilder.addHeader("USER-AGENT", OkHttpClientInstance.getUserAgentString(context));
					httpRequestBuilder.addHeader("SOAPACTION", String.format("\"%s#%s\"", serviceType, myAction.getName()));

					Log.ioRequest("soapRequest", controlURL.toString(), mySoapRequest);
					Call httpRequest = null;
					try
						{
						httpRequest = cli.newCall(httpRequestBuilder.build());
						onHttpOperationStarted(httpRequest);
						try
							{
							// Execute the request and parse the response body
							Response httpResponse = httpRequest.execute();
							ResponseBody responseBody = httpResponse.body();
							try
								{
								InputStream instream = responseBody.byteStream();
								try
									{
									if(Log.getIsLogWriterEnabled())
										{
										String stringResponse = Utility.StreamToString(instream);
										Log.ioReply("soapReply", controlURL.toString(), httpResponse.headers(), stringResponse);
										result = ParseReply(
											stringResponse,
											myAction
										);
										}
									else
										{
										result = ParseReply(
											instream,
											myAction
											);
										}
									}
								catch(UpnpException e)
									{
									throw e;
									}
								catch(Exception e)
									{
									throw new UpnpException(
										context.getString(R.string.invalid_device_response_error),
										e
										);
									}
								}
							finally
								{
								if(responseBody != null)
									responseBody.close();
								}
							}
						finally
							{
							onHttpOperationComplete(httpRequest);
							}
						}
					catch(Exception e)
						{
						Log.error("soapException", e);
						throw e;
						}
				}

			// These capitalised ParseReply methods are separate from the outer parseReply. Here
			// the stream overload uses the SAX parser, not SoapResponseReader, so logging does not
			// change which parser runs.
			Object[] ParseReply(String stringResponse, PreparedScpdAction action) throws Exception
				{
				return parseSoapResponse(action, stringResponse);
				}
			Object[] ParseReply(InputStream response, PreparedScpdAction action) throws Exception
				{
				return parseSoapResponse(action, response);
				}

			public void onComplete(Exception e)
				{
					// A null result always reaches the callback with a non-null exception, even
					// when run finished without one; an existing exception is kept as the cause.
					if(result == null)
						e = new Exception(
							context.getString(R.string.invalid_device_response_error),
							e
							);
					myCallback.OnEndInvokeAction(e, result);
				}
			});
		}

	/**
	 * Blocking form. Failures reach the caller as CodedUpnpException: 501 for timeouts, lost
	 * connections, HTTP errors and unreadable replies, or OperationCancelledUpnpException when the
	 * call was cancelled.
	 */
	private Object[] executeRequest(
		Header[] explicitHeaders,
		PreparedScpdAction action,
		String soapRequest
		)
			throws CodedUpnpException
		{
		OkHttpClient cli = OkHttpClientInstance.getInstance();

		RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml;charset=\"utf-8\""), soapRequest);
		Request.Builder httpRequestBuilder = new Request.Builder();
		Call httpRequest = null;
		ResponseBody responseBody = null;

		httpRequestBuilder.url(controlURL.toString());
		httpRequestBuilder.addHeader("USER-AGENT", OkHttpClientInstance.getUserAgentString(context));
		if(explicitHeaders != null)
			for(int i = 0; i < explicitHeaders.length; ++i)
				httpRequestBuilder.header(explicitHeaders[i].getName(), explicitHeaders[i].getValue());
		httpRequestBuilder.addHeader(	"SOAPACTION", String.format("\"%s#%s\"", serviceType ,action.name));
		httpRequestBuilder.post(requestBody);

		Log.ioRequest("soapRequest", controlURL.toString(), soapRequest);
		try
			{
			try
				{
				httpRequest = cli.newCall(httpRequestBuilder.build());
				onHttpOperationStarted(httpRequest);

				Response httpResponse = httpRequest.execute();
				// Only 200 counts as success. A 500 with an XML content type is read as a SOAP
				// fault. Any other status, or a 500 without text/xml, reaches default and ends as
				// a 501 upnp_http_error.
				switch(httpResponse.code())
					{
					case HttpStatus.SC_OK:
						// success - parse the response below
						responseBody = httpResponse.body();
						break;

					case HttpStatus.SC_INTERNAL_SERVER_ERROR:
						// A SOAP fault comes with status 500 and an XML body; parse it for the UPnP error.
						String contentType = httpResponse.header("Content-Type");
						if(contentType != null && contentType.startsWith("text/xml"))
							{
							try
								{
								responseBody = httpResponse.body();
								InputStream instream = responseBody.byteStream();
								String stringResponse = Utility.StreamToString(instream);
								Log.ioReply("soapReply", controlURL.toString(), httpResponse.headers(), stringResponse);
								// The string overload goes through the SAX envelope parser, which
								// turns a Fault into a CodedUpnpException carrying the device's
								// UPnP error code. A 500 body that parses as a normal response is
								// returned as the result.
								Object[] result = parseReply(stringResponse, action);
								instream.close();
								return result;
								}
							catch(CodedUpnpException e) { throw e; }
							catch(Exception e)
								{
								throw new CodedUpnpException(
									CodedUpnpException.ACTION_FAILED,
									context.getString(R.string.invalid_device_response_error),
									e
									);
								}
							finally
								{
								if(responseBody != null)
									responseBody.close();
								}
							}
						// otherwise fall through

					default:
						// non-standard error
						httpResponse.body().close();
						throw new HttpErrorException(httpResponse.code(), httpResponse.message());
					}
				// everything is great - parse the response.
				Object[] result;

				InputStream instream = responseBody.byteStream();
				try
					{
					// The parser depends on logging. With the log writer on, the whole body is
					// read into a string for the log and parsed by the SAX parser. Otherwise the
					// stream goes to SoapResponseReader via parseReply(InputStream).
					if(Log.getIsLogWriterEnabled())
						{
						String stringResponse = Utility.StreamToString(instream);
						Log.ioReply("soapReply", controlURL.toString(), httpResponse.headers(), stringResponse);
						result = parseReply(
							stringResponse,
							action
							);
						}
					else
						{
						result = parseReply(
							instream,
							action
							);
						}
					instream.close();
					}
				catch(CodedUpnpException e)
					{
					throw e;
					}
				catch(Exception e)
					{
					throw new CodedUpnpException(
						CodedUpnpException.ACTION_FAILED,
						context.getString(R.string.invalid_device_response_error),
						e
						);
					}
					finally
					{
					if(responseBody != null)
						responseBody.close();
					}
				return result;
				}
			catch(CodedUpnpException e)
				{
				Log.error("soapException", e);
				throw e;
				}
			catch(SocketTimeoutException e)
				{
				throw new CodedUpnpException(
					CodedUpnpException.ACTION_FAILED,
					context.getString(R.string.upnp_request_timed_out_error)
					);
				}
			catch(InterruptedIOException e)
				{
				throw new OperationCancelledUpnpException(e);
				}
			catch(IOException e)
				{
				throw new CodedUpnpException(
					CodedUpnpException.ACTION_FAILED,
					context.getString(R.string.upnp_device_connection_lost_error),
					e
					);
				}
			catch(HttpErrorException e)
				{
				throw new CodedUpnpException(
					CodedUpnpException.ACTION_FAILED,
					context.getString(R.string.upnp_http_error),
					e
					);
				}
			}
		finally
			{
			// Runs for every outcome, so the call is always dropped from pendingHttpRequests.
			onHttpOperationComplete(httpRequest);
			}
		}

	/**
	 * Parse the reply text to this request with the SAX-based SOAP parser.
	 * @param reply
	 * @param action
	 * @return the objects parsed as the reply
	 */
	Object[] parseReply(String reply, PreparedScpdAction action)throws Exception
		{
		return parseSoapResponse(action, reply);
		}

	/**
	 * Parse the reply stream to this request with the quick SOAP reader.
	 * @param reply
	 * @param action
	 * @return the objects parsed as the reply
	 */
	Object[] parseReply(InputStream reply, PreparedScpdAction action)throws Exception
		{
		return quickParseSoapResponse(action, reply);
		}

	/**
	 * Create the soap request to invoke the action with the specified arguments
	 * @param action the action to invoke
	 * @param arguments the arguments to use for the invocation
	 * @return the content of the http request
	 * @throws CodedUpnpException
	 */
		private String encodeActionRequest(
		PreparedScpdAction action,
		Object[] arguments
		)
			throws CodedUpnpException
		{
		StringBuilder result = new StringBuilder();
		// Builds a SOAP 1.1 envelope whose Body holds one u:-prefixed action element in the
		// service type namespace.
		result.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		result.append(
			"<s:Envelope "
				+ "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\r\n"
			);
		result.append("<s:Body>\r\n");
		result.append("<u:").append(action.name);
		result.append(" xmlns:u=").append(XmlHelpers.encodeXmlAttribute(serviceType));
		result.append(">\r\n");
		// argIdx advances only on 'In' arguments, so arguments must hold one value per In
		// argument, in declaration order, with no slots for Out arguments. Example: declarations
		// In A, Out B, In C take arguments[0] for A and arguments[1] for C. Extra values are
		// ignored. Too few values, or a null array when any In argument exists, raise an exception
		// that is reported below as error 600.
		for(int argIdx = 0, i = 0; i < action.arguments.length; ++i)
			{
			PreparedScpdArgument arg = action.arguments[i];
			// Only 'In' arguments are encoded; their values are taken from the
			// supplied arguments in declaration order.
			try
				{
				if(arg.direction == UpnpScpdActionArgumentDirection.In)
				{
				result.append("<").append(arg.name).append(">");
				result.append(
					XmlHelpers.encodeXmlText(
						arg.ToString(arguments[argIdx]))
					);
				result.append("</").append(arg.name).append(">\r\n");
				argIdx += 1;
				}
				}
			catch(Exception e)
				{
				throw new CodedUpnpException(
					CodedUpnpException.ARGUMENT_VALUE_INVALID,
					String.format("Illegal value supplied for argument %s", arg.name),
					e
					);
				}
			}
		result.append("</u:").append(action.name).append(">\r\n");
		result.append("</s:Body>\r\n");
		result.append("</s:Envelope>");
		return result.toString();
		}

		/**
		 * Resolve the specified input URL against the baseURL.
		 * @param inputUrl the input URL string
		 * @return the URL
		 * @exception MalformedURLException
		 */
		private URL makeRelativeUrl(
		String inputUrl
		)
			throws MalformedURLException
		{
		// As java.net.URL defines, an absolute input replaces the base and a relative one is
		// resolved against it.
		return new URL(baseUrl, inputUrl);
		}

	/**
	 * Get the id of this service.
	 * @return the service id
	 */
		public String getServiceId()
		{
		return serviceId;
		}

	/**
	 * Get the type URI of this service.
	 * @return the service Type
	 */
		public String getServiceType()
		{
		return serviceType;
		}

	/**
	 * Get the Url used to reference the Upnp Scpd document for this service.
	 * @return the URL
	 */
		public URL getScpdURL()
		{
		return scpdURL;
		}

	/**
	 * Get the Url used to execute actions for this service
	 * @return the URL
	 */
		public URL getControlURL()
		{
		return controlURL;
		}

	/**
	 * Get the Url used to hook up for callbacks
	 * @return the URL
	 */
		public URL getEventSubURL()
		{
		return eventSubURL;
		}

	/**
	 * Returns of this service supports the specified operation
	 * @param actionName
	 * @return <tt>true</tt> if it supports this action
	 */
	public boolean supportsAction(String actionName)
	{
		return scpdDescription.supportsAction(actionName);
	}


	/**
	 * Asynchronous Upnp Event Listener
	 */
	public static interface UpnpEventListener
	{
		/**
		 * Callback for event data is available
		 * @param eventData List of data frames
		 */
		public void onEvent(
			List<UpnpEventProperty> eventData
			);

		/**
		 * Callback for errors
		 * @param e the exception causing the error
		 */
		public void onError(
			Exception e
			);
	}

		/**
		 * Mark the service as idle or not.
		 * @param myIdle
		 */
		public void setIdle(boolean myIdle)
		{
		if(idle != myIdle)
			{
			idle = myIdle;
			}
		}

	/**
	 * Each Call is registered so cancel() can abort it. Once cancelled is set it is never cleared,
	 * so every later request on this service is cancelled as soon as it starts and its execute
	 * fails.
	 */
	private void onHttpOperationStarted(Call call)
		{
		if(call == null)
			return;
		synchronized(pendingHttpRequests)
			{
			if(cancelled)
				{
				try { call.cancel(); } catch(Throwable t) {}
				}
			else
				pendingHttpRequests.add(call);
			}
		}
	/**
	 * Called from finally blocks so finished calls do not stay in the list; a null call, left when
	 * newCall failed, is ignored.
	 */
	private void onHttpOperationComplete(Call call)
		{
		if(call == null)return;
		synchronized(pendingHttpRequests)
			{
			pendingHttpRequests.remove(call);
			}
		}

	public boolean isCancelled()
		{
		return cancelled;
		}

	/**
	 * Cancels every call in flight and marks the service cancelled for good. The list is cleared
	 * under the same lock onHttpOperationStarted uses, so a call is cancelled either here or on
	 * registration.
	 */
	public void cancel()
		{
		synchronized(pendingHttpRequests)
			{
			if(!cancelled)
				{
				cancelled = true;
				for(Call call : pendingHttpRequests)
					{
					try { call.cancel(); } catch(Throwable t) {}
					}
				pendingHttpRequests.clear();
				}
			}
		}

	private static class UpnpServerFault
	{
	public UpnpServerFault(int errorCode, String description)
		{
		this.errorCode = errorCode;
		this.description = description;
		}

	public int getErrorCode()
		{
		return errorCode;
		}

	public String getDescription()
		{
		return description;
		}

	int errorCode;
	String description;
	}

	private static class SoapBodyParser extends StructuredSaxParser
	{
	PreparedScpdAction action;

	public SoapBodyParser(PreparedScpdAction action)
		{
		this.action = action;
		}

		/**
		 * Only a namespace-qualified Body is entered; other children of the envelope, such as a
		 * Header, are not descended into.
		 */
		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		// the body element must be namespace qualified with the SOAP envelope uri.
		if(localName.equals("Body") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
			push(new SoapActionParser(action));
			return true;
			}
		return false;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		if(localName.equals("Body"))
			{
			setResult(arg);
			}
		}
	}

	private static class SoapEnvelopeParser extends StructuredSaxParser
	{
	PreparedScpdAction action;
	public SoapEnvelopeParser(PreparedScpdAction action)
		{
		this.action = action;
		}

		/**
		 * Only a namespace-qualified Envelope root is descended into.
		 */
		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		// the envelope element must be namespace qualified with the SOAP envelope uri.
		if(localName.equals("Envelope") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
			push(new SoapBodyParser(action));
			return true;
			}
		return false;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		if(localName.equals("Envelope"))
			{
			setResult(arg);
			}
		}
	}

	private static class SoapActionParser extends StructuredSaxParser
	{
	PreparedScpdAction action;
	String responseName;

	public SoapActionParser(PreparedScpdAction action)
		{
		this.action = action;
		// With a null action, used for fault-only parsing, responseName stays null, so only a
		// Fault element is accepted.
		if(action != null)
			responseName = action.name + "Response";
		}

		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		// accept a fault, the <action>Response element, or the bare action element
		if(localName.equals("Fault") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
			push(new SoapFaultParser());
			return true;
			}
		else if(responseName != null && localName.equals(responseName))
			{
			push(new SoapResponseParameterParser(action));
			return true;
			}
		else if(action != null && localName.equals(action.name))
			{
			push(new SoapResponseParameterParser(action));
			return true;
			}
		return false;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		if(localName.equals("Fault") && uri.equals("http://schemas.xmlsoap.org/soap/envelope/"))
			{
			// the fault becomes the result
			setResult(arg);
			}
		else if(localName.equals(responseName) || localName.equals(action.name))
			{
			// the array of out parameters becomes the result
			setResult(arg);
			}
		}
	}

	private static class SoapFaultParser extends StructuredSaxParser
	{
		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		if(localName.equals("detail"))
			{
			push(new SoapFaultDetailParser());
			return true;
			}
		return false;
		}
		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg)  throws SAXException
		{
		if(localName.equals("detail"))
			{
			setResult(arg);
			}
		}
	}

	private static class SoapFaultDetailParser extends StructuredSaxParser
	{
		/**
		 * The placeholder fault -99 remains the result when the detail holds no UPnPError element.
		 * endElement is left empty so this result is not replaced at the end.
		 */
		public SoapFaultDetailParser()
		{
			setResult(new UpnpServerFault(-99, "Unexpected error."));
		}

		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		if(localName.equals("UPnPError"))
			{
			push(new UpnpErrorParser());
			return true;
			}
		return false;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		if(localName.equals("UPnPError"))
			{
			setResult(arg);
			}
		}

		@Override
	public void endElement()
		{
		}
	}


	private static class UpnpErrorParser extends StructuredSaxParser
	{
	int errorCode;
	String description;

		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		if(localName.equals("errorCode")
			|| localName.equals("errorDescription")
			)
			{
			push(new StructuredSaxTextParser());
			return true;
			}
		return false;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		if(localName.equals("errorCode"))
			{
			// A non-numeric errorCode throws NumberFormatException out of the parse.
			errorCode = Integer.parseInt((String)arg);
			}
		else if(localName.equals("errorDescription"))
			{
			description = (String)arg;
			}
		}

		@Override
	public void endElement()
		{
		// The fault is built when UPnPError ends, so a missing errorCode leaves 0 and a missing
		// errorDescription leaves null.
		setResult(new UpnpServerFault(errorCode, description));
		}
	}

	private static class SoapResponseParameterParser extends StructuredSaxParser
	{
	PreparedScpdAction action;
	int currentArgument;
	ArrayList<Object> vectorResult;


	/**
	 * Out values are matched by position after skipping the leading In declarations. Example: for
	 * In InstanceID, Out A, Out B the parser starts at index 1 and expects exactly two child
	 * elements.
	 */
	public SoapResponseParameterParser(PreparedScpdAction action)
		{
		this.action = action;
		currentArgument = 0;
		vectorResult = new ArrayList<Object>(5);

		// skip the leading 'In' argument declarations; the response carries 'Out' arguments
		while(currentArgument < action.arguments.length
			&& action.arguments[currentArgument].direction == UpnpScpdActionArgumentDirection.In
			)
			currentArgument += 1;
		}

		@Override
	public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
		if(currentArgument >= action.arguments.length)
			throw new SAXException(
				"Too many parameters in SOAP response."
				);

		PreparedScpdArgument arg = action.arguments[currentArgument];
		// An In declaration after the first Out would break positional matching, so it is rejected
		// rather than read.
		if(arg.direction != UpnpScpdActionArgumentDirection.Out)
			throw new SAXException(
				"SCPD action argument declarations are malformed."
				);

		// values are matched by position; a name mismatch is only logged
		if(!localName.equals(arg.name))
			Log.debug("Soap parameter doesn't match corresponding SCPD declaration: %s,%s", arg.name, localName);
		push(new StructuredSaxTextParser());
		return true;
		}

		@Override
	public void endChildElement(String uri, String localName, String qName, Object arg) throws SAXException
		{
		// currentArgument is advanced here, after the value is read, so the next child element is
		// checked against the next declaration.
		PreparedScpdArgument scpdArgument = action.arguments[currentArgument];
		localName.equals(scpdArgument.name);
		currentArgument += 1;
		try
			{
			// A value that does not parse as its declared type fails the whole response.
			// An empty element (no text, so a null result) is an empty string.
			Object argParsedValue = scpdArgument.FromString(arg == null ? "" : (String)arg);
			vectorResult.add(argParsedValue);
			}
		catch(ParseException e)
			{
			throw new SAXException("SOAP response parameter is in an invalid format.", e);
			}
		}

		@Override
	public void endElement()
		throws SAXException
		{
		Object[] scratch = new Object[vectorResult.size()];

		Object[] finalResult = vectorResult.toArray(scratch);
		// Catches responses with too few values; too many are already rejected in
		// startChildElement.
		if(finalResult.length != action.getNumberOfOutParameters())
			throw new SAXException(String.format(
				"Invalid soap response for action %s. Expecting %d argumenst but %d were returned.",
				action.name,
				action.getNumberOfOutParameters(),
				finalResult.length
				));
		setResult(finalResult);
		}
	}

	private URL baseUrl;
    WorkerThread workerThread;
	/**
	 * URL to send action invocations to.
	 */
	URL controlURL;
	String serviceId = "";
    String serviceType = "";
    /**
     * Calls currently in flight, kept so cancel() can abort them; every access holds this list's
     * lock.
     */
    ArrayList<Call> pendingHttpRequests = new ArrayList<>();
	/**
	 * URL to get the SCPD description for this service
	 */
	URL scpdURL;
	/**
	 * URL to register to receive service events
	 */
	URL eventSubURL;
	/**
	 * Threads created by this object and closed by close(); workerThread may instead come from
	 * outside.
	 */
	WorkerThread serviceWorkerThread;
	UpnpEventListener listener;
	WorkerThread serviceThread;

	/**
	 * true if this is an idle service
	 */
	boolean idle;

	/**
	 * true if any operation has been cancelled
	 */
	volatile boolean cancelled;
	
	private UpnpScpdDescription scpdDescription;
	/**
	 * Shared by all instances and guarded by synchronizing on the cache itself.
	 */
	private static SparseArray<UpnpScpdDescription> descriptionCache = new SparseArray<UpnpScpdDescription>();

	Context context;
	}
