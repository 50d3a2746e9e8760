/*
 * Parses a request Range header of the form "bytes=a-b,c-,-n" into byte ranges clipped to a known
 * file length, for serving partial content. Ranges are kept as flat start/end pairs, with start
 * inclusive and end exclusive, and the indexed getters read pair i from positions 2i and 2i+1.
 * parse must run before any getter, because it fills the list and sets the length that
 * getContentRangeDescription reports.
 */
package com.daltevo.upnp;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

public class RequestRange {

	long fileLength;
	/**
	 * Flat list in which each range uses two entries, start then exclusive end; parse clears it
	 * before refilling.
	 */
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
		// Because the stored end is exclusive, this is the exact byte count, for example 500 for
		// the pair 0 and 500.
		return ranges.get(i + 1) - ranges.get(i);
	}
	
	public long getRangeEnd(int i)
	{
		return ranges.get(i * 2 + 1);
	}
	
	public void parse(String range, long fileLength) throws ParseException
	{
		ranges.setSize(0);
		this.fileLength = fileLength;
		
		try
		{
			int c;
			
			StringReader r = new StringReader(range);
			
			if (!Expect(r, "bytes="))
				throwParseException();
			
			do
			{
				c = r.read();
				long val = 0;
				long start;
				long end;
				
				// A leading '-' marks a suffix range, so "bytes=-200" on a 1000-byte file gives
				// start 800 and end 1000.
				if (c == '-')
				{
					// suffix range: the last val bytes of the file
					while ((c = r.read()) >= '0' && c <= '9')
						val = val * 10 + (c - '0');
					
					start = fileLength - val;
					if (start < 0)
						start = 0;
					
					// A suffix of zero bytes, or "-" with no digits, covers nothing and is
					// skipped; continue still goes on to test c for a following ','.
					if (start == fileLength)
						continue;
					
					end = fileLength;
				}
				else
				{
					if (c < '0' || c > '9')
						throwParseException();
					
					start = c - '0';
					
					while ((c = r.read()) >= '0' && c <= '9')
						start = start * 10 + (c - '0');
					
					if (c != '-')
						throwParseException();
					
					c = r.read();
					// An open end such as "500-" runs to the end of the file. After the increment
					// below it briefly becomes fileLength+1, and the clamp brings it back.
					if (c == ',' || c == -1)
						end = fileLength;
					else
					{
						end = 0;
						while (c >= '0' && c <= '9')
						{
							end = (end * 10 + (c - '0'));
							c = r.read();
						}
					}
					
					// stored end is exclusive
					end++;
					
					// Both ends are clipped to the file, so "0-9999" on a 1000-byte file is stored
					// as 0 and 1000.
					if (start > fileLength)
						start = fileLength;
					if (end > fileLength)
						end = fileLength;
					long length = end - start;
					// A reversed range such as "500-100" rejects the whole header.
					if (length < 0)
						throwParseException();
					
					// A range that starts at or past the end of the file becomes empty after
					// clipping and is dropped rather than stored.
					if (end == start)
						continue;
				}
				
				ranges.add(start);
				ranges.add(end);
			}
			while (c == ',');
			
			// Once the last range has been read, only end of input may follow; any other character
			// is an error.
			if (c != -1)
				throwParseException();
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
		// Converts back to an inclusive end, so the stored pair 0 and 500 prints as "bytes
		// 0-499/1000".
		end--;
		return "bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + Long.toString(fileLength);
	}
}
