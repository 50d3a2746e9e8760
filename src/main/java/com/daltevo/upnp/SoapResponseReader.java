/*
 * Reads a SOAP response for one prepared UPnP action and returns its out-argument values in
 * declared order, or throws the server's UPnP fault. parse walks Envelope, then Body, then either
 * the Fault element or the response element. In the response it turns each out argument's text
 * into a value with the argument's own converter, or parses it as DIDL. The XML reader and action
 * are set by a constructor or by reset, and the char buffer and builder are reused across calls,
 * so one instance serves one parse at a time.
 */
package com.daltevo.upnp;

import com.daltevo.didl.Didl;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class SoapResponseReader
{
	private static final String WHITESPACE_CHARS = " \r\t\n";
	private static final String SOAP_ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
	
	/**
	 * Reused to gather argument text that fills the whole read buffer.
	 */
	StringBuilder sb = new StringBuilder(100);
	private char[] readBuffer = new char[4096];
	private BufferedInputStream mStream;
	private FastXmlReader mReader;
	private PreparedScpdAction mAction;
	
	public SoapResponseReader(InputStream inStream, PreparedScpdAction action)
	{
		mAction = action;
		try
		{
			BufferedInputStream b = new BufferedInputStream(inStream, 8096);
			InputStreamReader storeResponseReader = new InputStreamReader(b, "UTF-8");
			mReader = new FastXmlReader(storeResponseReader);
			// Neither reset method below repeats this setting.
			mReader.setUseNamespaces(false);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leaves reader and action unset; one of the reset methods must be called before parse.
	 */
	public SoapResponseReader()
	{
	}

	public void reset(Reader inStream, PreparedScpdAction action)
	{
		mReader = new FastXmlReader(inStream);
		mAction = action;
	}

	public void reset(InputStream inStream, PreparedScpdAction action)
	{
		try
		{
			BufferedInputStream b = new BufferedInputStream(inStream, 8096);
			InputStreamReader storeResponseReader = new InputStreamReader(b, "UTF-8");
			mReader = new FastXmlReader(storeResponseReader);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
		mAction = action;
	}
	
	private static void throwFormatException() throws SoapException
	{
		throw new SoapResponseReader.SoapException("Invalid SOAP element.");
	}
	
	public Object[] parse() throws IOException, FastXmlReader.FastXmlException, SoapException, UpnpServerFaultException
	{
		Object fault = null;
		Object[] values = null;
		
		FastXmlReader.ElementDescription element;
		
		element = mReader.readStartElement();
		// Names are compared with ==, which matches only when the reader returns the same String
		// instance as the literal.
		if (element.getElementName() != "Envelope")
			throwFormatException();
		while (true)
		{
			element = mReader.readStartElement();
			// A null start element is treated as the end of the Envelope's children; without a
			// Body this ends in a format error.
			if (element == null)
				break;
			if (element.getElementName() == "Body")
			{
				Object result = parseResponse();
				
				if (result instanceof UpnpServerFaultException)
					fault = (UpnpServerFaultException)result;
				else
					values = (Object[])result;
				mReader.readEndElement();
				break;
			}
			// Children other than Body, such as a Header, are closed without being read.
			mReader.readEndElement();
		}
		mReader.readEndElement();
		mReader.skipWhitespace();
		
		// A missing Body leaves both null and is reported as a format error.
		if (fault == null && values == null)
			throwFormatException();
		
		if (fault != null)
			throw (UpnpServerFaultException)fault;
		
		return values;
	}
	
	private Object parseResponse() throws IOException, FastXmlReader.FastXmlException, SoapException
	{
		Object fault = null;
		// Sized to the out-argument count, so an empty Body yields an array of nulls.
		Object[] values = new Object[mAction.getNumberOfOutParameters()];
		FastXmlReader.ElementDescription element;
		
		element = mReader.readStartElement();
		if (element == null)
			return values;
		
		if (element.getElementName() == "Fault")
		{
			fault = parseFault(element);
		}
		else
		{
			// A prefix match, so an element named the action name plus "Response" is accepted. A
			// non-matching element is closed without reading any arguments.
			if (element.getElementName().startsWith(mAction.getName()))
			{
				int index = 0;
				
				PreparedScpdArgument[] arguments = mAction.getArguments();
				// Out arguments are matched by position, not by element name: each takes the next
				// child element, and in arguments use none.
				for (int i=0; i<arguments.length; i++)
				{
					PreparedScpdArgument arg = arguments[i];
					if (arg.direction == UpnpScpdActionArgumentDirection.Out)
					{
						element = mReader.readStartElement();
						if (element == null)
							throwFormatException();
						Object val;
						Reader reader = mReader.getTextReader();
						if (!arg.isDidl)
						{
	    					int read;
				            String text;
				            read = reader.read(readBuffer, 0, readBuffer.length);
				            // A read that does not fill the 4096-char buffer is taken as the whole
				            // text. Only a full buffer leads to reading to the end.
				            if (read == -1)
				            	text = "";
				            else if (read < readBuffer.length)
				            	text = new String(readBuffer, 0, read);
				            else
				            {
				            	// value larger than the buffer: accumulate the rest
				            	sb.setLength(0);
				            	sb.append(readBuffer, 0, read);
				            	while (true)
				            	{
					            	read = reader.read(readBuffer, 0, readBuffer.length);
					            	if (read == -1)
					            		break;
					            	sb.append(readBuffer, 0, read);
				            	}
				            	text = sb.toString();
				            }

							try
							{
								// Converts the text by the argument's declared type, and a
								// conversion failure becomes a SoapException.
								val = arg.FromString(text);
							}
							catch (ParseException e)
							{
								throwFormatException();
								val = null;
							}
						}
						else
						{
							try
							{
								// DIDL content is parsed straight from the element's text reader,
								// and any failure is wrapped in a SoapException.
								val = Didl.parseFast(reader);
							}
							catch (Exception e)
							{
								throw new SoapResponseReader.SoapException(e);
							}
						}
						mReader.readEndElement();
						values[index++] = val;
					}
				}
			}
			mReader.readEndElement();
		}
		
		if (fault != null)
			return fault;
		
		return values;
	}

	/**
	 * Walks Fault looking for detail, then UPnPError, then errorCode and errorDescription, closing
	 * each element it passes. The code is -99 if no UPnPError appears, and -98 if one appears
	 * without an errorCode.
	 */
	private UpnpServerFaultException parseFault(FastXmlReader.ElementDescription faultElement) throws IOException, FastXmlReader.FastXmlException
	{
		FastXmlReader.ElementDescription element;
		
		int errorCode = -99;
		String errorDescription = "Unexpected error.";

		// soap 1.1 fault
		while (true)
		{
			element = mReader.readStartElement();
			if (element == null)
				break;
			
			if (element.getElementName() == "detail")
			{						// UPnPError
				while (true)
				{
					element = mReader.readStartElement();
					if (element == null)
						break;

					if (element.getElementName() == "UPnPError")
					{
						errorCode = -98;
						errorDescription = "Unexpected error.";

						// read errorCode/errorDescription
						while (true)
						{
							element = mReader.readStartElement();
							if (element == null)
								break;
							if (element.getElementName() == "errorCode")
								errorCode = mReader.readTextInt();
							else if (element.getElementName() == "errorDescription")
								errorDescription = mReader.readTextString();
							mReader.readEndElement();
						}
					}
					mReader.readEndElement();
				}
			}
			mReader.readEndElement();
		}
		
		return new UpnpServerFaultException(errorCode, errorDescription);
	}

	private void trimTrailingWhitespace(StringBuilder sb)
	{
		int len = sb.length();
		while (len > 1 && WHITESPACE_CHARS.indexOf(sb.charAt(len - 1)) != -1)
			len--;
		sb.setLength(len);
	}

	public static class SoapException extends Exception
	{
		private static final long serialVersionUID = 8390530872932569354L;

		public SoapException()
		{
			super();
		}

		public SoapException(String detailMessage, Throwable throwable)
		{
			super(detailMessage, throwable);
		}

		public SoapException(String detailMessage)
		{
			super(detailMessage);
		}

		public SoapException(Throwable throwable)
		{
			super(throwable);
		}
	}
}
