/*
 * Parses a Content-Range style value, "bytes" followed by spaces and then "start-end/total", into
 * one range with an exclusive end and a file length. It is looser than ResponseContentRange: the
 * space is optional, the end digits may be missing, and nothing after the total is checked. Unlike
 * the static parser, this one throws ParseException on bad input.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

public class ResponseRange {

	long fileLength;
	Vector<Long> ranges = new Vector<Long>();
	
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
	
	public void parse(String range) throws ParseException
	{
		ranges.setSize(0);
		
		try
		{
			int c;
			
			StringReader r = new StringReader(range);
			
			if (!Expect(r, "bytes"))
				throwParseException();

			long start;
			long end = 0;
				
			do
			{
				// Skips any number of spaces after "bytes", including none, so "bytes100-199/1000"
				// is also accepted.
				c = r.read();
			}
			while (c == ' ');
			
			if (c < '0' || c > '9')
				throwParseException();
				
			start = c - '0';
				
			while ((c = r.read()) >= '0' && c <= '9')
				start = start * 10 + (c - '0');
				
			if (c != '-')
				throwParseException();
				
			c = r.read();
				
			// With no end digits, end stays 0 and is stored as 1 after the increment.
			while (c >= '0' && c <= '9')
			{
				end = (end * 10 + (c - '0'));
				c = r.read();
			}
				
			end++;
				
			// The range is stored only after the '/' check, so a rejected header leaves the list
			// empty.
			if (c != '/')
				throwParseException();
				
			c = r.read();
			long value = 0;
			// Reads only the digits of the total. A '*' gives fileLength 0, and whatever follows
			// the digits is ignored.
			while (c >= '0' && c <= '9')
			{
				value = (value * 10 + (c - '0'));
				c = r.read();
			}
			ranges.add(start);
			ranges.add(end);
			fileLength = value;
		}
		catch (IOException ex)
		{
			throwParseException();
		}
	}
	
	public boolean isEmptyRange()
	{
		return (ranges.size() == 0);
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
		end--;
		// Prints the inclusive end, so the stored pair 100 and 200 with a total of 1000 gives
		// "bytes 100-199/1000".
		return "bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + Long.toString(fileLength);
	}

	public long getFileLength() {
		return fileLength;
	}
}
