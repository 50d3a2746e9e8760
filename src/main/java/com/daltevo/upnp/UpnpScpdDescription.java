/*
 * Parses a UPnP service control protocol description into its spec version, actions and state
 * variables, taken from a URL fetched with OkHttp, an InputStream or a string. SaxDocumentParser
 * accepts only a root scpd element and hands it to SaxParser, which pushes sub-parsers for
 * specVersion, actionList and serviceStateTable and stores their results. Each load method calls
 * prepare to build the PreparedScpdDescription that the state-variable and action lookups depend
 * on. Failures are rethrown as CodedUpnpException: INVALID_SERVICE_DESCRIPTION for URL and string
 * input, ACTION_FAILED for stream input.
 */
package com.daltevo.upnp;

import com.daltevo.common.Log;
import com.daltevo.common.Utility;
import com.daltevo.httpserver.HttpErrorException;
import com.daltevo.httpserver.HttpStatus;
import com.daltevo.netplayer.OkHttpClientInstance;
import com.daltevo.saxhelpers.StructuredSaxParser;
import com.daltevo.saxhelpers.StructuredSaxParserDriver;

import java.io.InputStream;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpnpScpdDescription
{
	private UpnpSpecVersion specVersion;
	/**
	 * Each array is left null when its list element is absent from the document.
	 */
	UpnpScpdAction[] actions;
	UpnpScpdStateVariable[] stateVariables;

	public static class SaxParser extends StructuredSaxParser
	{
		UpnpScpdDescription myResult = new UpnpScpdDescription();
		public SaxParser()
		{
			setResult(myResult);
		}
		
		
		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			switch (localName)
			{
			case "specVersion":
				push(new UpnpSpecVersion.SaxParser());
				break;

			case "actionList":
				push(new UpnpScpdAction.SaxArrayParser());
				break;

			case "serviceStateTable":
				push(new UpnpScpdStateVariable.SaxArrayParser());
				break;

			default:
				return false;
			}
				
			return true;
		}

		@Override
		public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
		{
			switch (localName)
			{
			case "specVersion":
				myResult.specVersion = (UpnpSpecVersion)result;
				break;
				
			case "actionList":
				myResult.actions = (UpnpScpdAction[])result;
				break;

			case "serviceStateTable":
				myResult.stateVariables = (UpnpScpdStateVariable[])result;
				break;
			}
			
		}
	}
	
	public static class SaxDocumentParser extends StructuredSaxParser
	{
		public SaxDocumentParser()
		{
		}
		
		
		@Override
		public boolean startChildElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (localName.equals("scpd"))
			{
				push(new SaxParser());
			}
			else
				return false;
			
			return true;
		}
	
		@Override
		public void endChildElement(String uri, String localName, String name, Object result) throws SAXException
		{
			if (localName.equals("scpd"))
			{
				// The parsed description becomes the document parser's result, which each load
				// method casts to UpnpScpdDescription.
				setResult(result);
			}
		}
	}

	public static UpnpScpdDescription load(URL url) throws CodedUpnpException
	{
		try
		{
			StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
			SaxDocumentParser parser = new SaxDocumentParser();

			OkHttpClient client = OkHttpClientInstance.getInstance();
			Log.debug("Fetching service description for %1$s", url.toString());

			Request.Builder builder = new Request.Builder();
			builder.url(url.toString());
			// Asks the server to close the connection after this single fetch.
			builder.addHeader("Connection", "close");
			builder.addHeader("USER-AGENT", OkHttpClientInstance.getUserAgentString());
			Request request = builder.build();

			Response response = client.newCall(request).execute();
			// Any status other than 200 closes the response and throws HttpErrorException, which
			// the outer catch wraps with the URL.
			if (response.code() != HttpStatus.SC_OK)
			{
				response.close();
				throw new HttpErrorException(response.code(), response.message());
			}

			try (ResponseBody responseBody = response.body())
			{
				String xml;
				try (InputStream serviceDescriptionStream = responseBody.byteStream())
				{
					// The whole body is read into memory so it can be logged and trimmed before
					// parsing.
					xml = Utility.StreamToString(serviceDescriptionStream);
				}
				if (Log.getIsLogWriterEnabled())
				{
					Log.io("serviceDescription", url.toString(), xml);
				}
				
				// An XML declaration must start the document, so a body beginning with a space is
				// trimmed; only a leading space triggers this, not a tab or newline.
				if (xml.length() != 0  && xml.charAt(0) == ' ') xml = xml.trim();

				UpnpScpdDescription description;
				try
				{
					description = (UpnpScpdDescription) driver.parse(xml, parser);
					Log.debug("Service description parsed: " + url.toString());
					
					description.prepare();
				}
				catch (Exception e)
				{
					Log.error("Unexpected error parsing device description.", e);
					// Logged here and rethrown so the outer catch can add the URL and the error
					// code.
					throw e;
				}
				return description;
			}
		}

		catch (Exception e)
		{
			throw new CodedUpnpException(CodedUpnpException.INVALID_SERVICE_DESCRIPTION, "Invalid service description:  " + url.toString() + " " + Utility.getExceptionMessage(e));
		}
	}

	
	public static UpnpScpdDescription load(InputStream serviceDescriptionStream) throws CodedUpnpException
	{
		try
		{
			StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
			SaxDocumentParser parser = new SaxDocumentParser();

			UpnpScpdDescription description = (UpnpScpdDescription) driver.parse(serviceDescriptionStream, parser);
			description.prepare();
			return description;
		}

		catch (Exception e)
		{
			throw new CodedUpnpException(CodedUpnpException.ACTION_FAILED, "Invalid service description. " + Utility.getExceptionMessage(e));
		}
	}

	public static UpnpScpdDescription load(String serviceDescription) throws CodedUpnpException
	{
		try
		{
			StructuredSaxParserDriver driver = new StructuredSaxParserDriver();
			SaxDocumentParser parser = new SaxDocumentParser();

			UpnpScpdDescription description = (UpnpScpdDescription) driver.parse(serviceDescription, parser);
			description.prepare();
			return description;
		}

		catch (Exception e)
		{
			throw new CodedUpnpException(CodedUpnpException.INVALID_SERVICE_DESCRIPTION, "Invalid service description. " + Utility.getExceptionMessage(e));
		}
	}

	public void prepare()
	{
		// Builds the prepared form once; later calls keep the existing one.
		if (preparedScpdDescription == null)
		{
			preparedScpdDescription = new PreparedScpdDescription(this);
		}
	}
	
	public UpnpSpecVersion getSpecVersion()
	{
		return specVersion;
	}

	/**
	 * Linear search; returns null when there was no actionList.
	 */
	public UpnpScpdAction getAction(String name)
	{
		if (actions == null)
			return null;
		for (int i = 0; i < actions.length; i++)
		{
			// Actions without a name are skipped, so a null name never matches.
			if (actions[i].name != null && actions[i].name.equals(name))
				return actions[i];
		}

		return null;
	}
	
	private PreparedScpdDescription preparedScpdDescription;
	
	UpnpScpdStateVariable getStateVariable(String name)
	{
		// Requires prepare to have run; every load method calls it before returning.
		return preparedScpdDescription.getStateVariable(name);
	}

	PreparedScpdAction getPreparedAction(String action)
	{
		if (preparedScpdDescription == null)
		{
			// Returns null until prepare has run.
			return null;
		}
		
		return preparedScpdDescription.getAction(action);
	}

	public boolean supportsAction(String action)
	{
		// Like getStateVariable, this relies on prepare having run.
		return preparedScpdDescription.supportsAction(action);
	}


}
