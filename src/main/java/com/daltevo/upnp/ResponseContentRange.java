/*
 * Parses a response Content-Range value of the form "bytes start-end/total" into one range with an
 * exclusive end, plus the total file length. The total is -1 when given as '*'. Callers use the
 * static parse, which returns null instead of throwing, and then read the range through the same
 * indexed getters as the request parser.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

public class ResponseContentRange
{
	// start,end
	private Vector<Long> ranges = new Vector<Long>();
	
	private long fileLength;

	// start, end
	public Vector<Long> getRanges()
	{
		return ranges;
	}

	public int getNumberOfRanges()
	{
		return ranges.size() / 2;
	}
	
	public long getRangeStart(int i)
	{
		i *= 2;
		return ranges.get(i);
	}
	
	public long getRangeLength(int i)
	{
		i *= 2;
		return ranges.get(i + 1) - ranges.get(i);
	}
	
	public long getRangeEnd(int i)
	{
		return ranges.get(i * 2 + 1);
	}
	
	public long getFileLength()
	{
		return fileLength;
	}

	/**
	 * Any failure, whether a syntax error or a missing or null value, is turned into a null
	 * result, so callers test for null.
	 */
	public static ResponseContentRange parse(String value)
	{
		ResponseContentRange r = new ResponseContentRange();
			
		try
		{
			r._parse(value);
			return r;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	private void _parse(String contentRange) throws ParseException
	{
		ranges.setSize(0);
		
		try
		{
			int c;
			
			StringReader r = new StringReader(contentRange);
			
			if (!Expect(r, "bytes "))
				throwParseException();

			long start;
			long end = 0;
				
			c = r.read();
			
			if (c < '0' || c > '9')
				throwParseException();
				
			start = c - '0';
				
			while ((c = r.read()) >= '0' && c <= '9')
				start = start * 10 + (c - '0');
				
			if (c != '-')
				throwParseException();
				
			c = r.read();
			// Unlike the request parser, an end is required here, so "0-/100" fails.
			if (c < '0' || c > '9')
				throwParseException();
					
			while (c >= '0' && c <= '9')
			{
				end = (end * 10 + (c - '0'));
				c = r.read();
			}
				
			// Stored end is exclusive, so "bytes 0-499/1000" is stored as 0 and 500.
			end++;
				
			ranges.add(start);
			ranges.add(end);
				
			if (c != '/')
				throwParseException();
				
			c = r.read();
			// A '*' total means the size is unknown and is stored as -1.
			if (c == '*')
			{
				// unknown total length
				fileLength = -1;
				c = r.read();
			}
			else
			{
				fileLength = 0;
				while (c >= '0' && c <= '9')
				{
					fileLength = (fileLength * 10 + (c - '0'));
					c = r.read();
				}
			}
				
			// No characters may follow the total.
			if (c != -1)
				throwParseException();
		}
		catch (IOException ex)
		{
			throwParseException();
		}
	}
	
	private void throwParseException() throws ParseException
	{
		throw new ParseException("Illegal Range spec.", 0);
	}

	private boolean Expect(StringReader r, String s) throws IOException
	{
		for (int i=0; i<s.length(); i++)
		{
			if (r.read() != s.charAt(i))
				return false;
		}
		return true;
	}
	
	public String getContentRangeDescription(int i)
	{
		i *= 2;
		long start = ranges.get(i);
		long end = ranges.get(i + 1);
		// Turns the exclusive end back into the inclusive form, so this reproduces the parsed
		// header text.
		end--;
		return "bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + Long.toString(fileLength);
	}
	
	/**
	 * Sums the byte counts of all stored ranges. A successful parse stores one range, so for 0 and
	 * 500 this is 500.
	 */
	public long getTotalLength()
	{
		long total = 0;
		for (int i=0; i< getNumberOfRanges(); i++)
			total += getRangeLength(i);
		return total;
	}
}
