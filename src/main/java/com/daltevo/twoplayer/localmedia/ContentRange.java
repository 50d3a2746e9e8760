/*
 * Parses an HTTP Range header value of the form "bytes=..." into byte ranges over a file of known
 * length. parse must run first: it clears earlier results, reads each comma-separated spec, clamps
 * it to the file length, and drops any spec that becomes empty. The accessors then read the
 * resulting start/end pairs, and getContentRangeDescription formats one pair as a Content-Range
 * value.
 */
package com.daltevo.twoplayer.localmedia;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Vector;

public class ContentRange {

	/**
	 * Flat list of pairs: range i has its start at index 2i and its exclusive end at index 2i+1.
	 */
	Vector<Long> ranges= new Vector<Long>();
	/**
	 * Length passed to the last parse call; it is reported after the slash in Content-Range.
	 */
	long fileLength;
	
	public Vector<Long> getRanges() { return ranges; }
	public int getNumberOfRanges() {
		return ranges.size() / 2;
	}
	public long getRangeStart(int range) {
		return ranges.get(2*range);
	}
	
	public long getRangeLength(int range) {
		return ranges.get(2*range+1) - ranges.get(2*range);
	}
	
	public long getRangeEnd(int range) { return ranges.get(2*range+1); }
	
	/**
	 * Malformed input throws ParseException. A spec that clamps to zero length is dropped without
	 * error, so a valid header can still leave isEmptyRange() true.
	 */
	public void parse(String range,long fileLength) throws ParseException
	{
		ranges.setSize(0);
		this.fileLength = fileLength;
		
		try
		{
			StringReader r = new StringReader(range);
			if (!Expect(r,"bytes="))
				throwParseException();
			
			int ch;
			do {
				ch = r.read();

				// Suffix form "-N" means the last N bytes. On a 1000-byte file, "-500" gives
				// [500,1000), and "-5000" clamps its start to 0.
				if (ch == '-') // -1899
				{
					long lastN = 0;
					ch = r.read();
					while (ch >= '0' && ch <= '9')
					{
						lastN = lastN * 10 + ch - '0';
						ch = r.read();
					}
					long start = fileLength - lastN;
					long end = fileLength;

					if (start < 0)
						start = 0;
					if (end != start)
					{
						ranges.add(start);
						ranges.add(end);
					}
				}
				else if (ch >= '0' && ch <= '9') { // "600-89"
					long n = ch - '0';
					ch = r.read();
					while (ch >= '0' && ch <= '9') {
						n = n * 10 + ch - '0';
						ch = r.read();
					}
					
					if (ch != '-')
						throwParseException();
					
					ch = r.read();
					long lastN = 0;
					// Open-ended "600-" sets lastN to fileLength-1, so the exclusive end becomes
					// fileLength.
					if (ch == ',' || ch == -1) // "-" , "-" EOF, ranges to the end of file...
						lastN = fileLength - 1;
					else {
						while (ch >= '0' && ch <= '9') {
							lastN = lastN * 10 + ch - '0';
							ch = r.read();
						}
					}
					long start = n;
					long end = lastN+1;  // convert to exclusive end-value
					
					// On a 1000-byte file, "600-89" gives start 600 and end 90, which throws.
					// "1200-1300" clamps both ends to 1000 and is then dropped as empty.
					if (start > fileLength)
						start = fileLength;
					if (end > fileLength)
						end = fileLength;

					if (end-start < 0)
						throwParseException();
					
					if (end != start)
					{
						ranges.add(start);
						ranges.add(end);
					}
					
				}
				else {
					throwParseException();
				}
			} while (ch == ',');
			
			// Any trailing character after the last spec, including whitespace, rejects the whole
			// header.
			if (ch != -1)
				throwParseException();
		}

		catch (IOException e) // not going to happen, as we're parsing from a string
		{
			this.throwParseException();
		}
	}
	
	public boolean isEmptyRange() {
		return ranges.size() == 0;
	}
	
	private void throwParseException() throws ParseException
	{
		throw new ParseException("Illegal Range spec.", 0);
	}

	private boolean Expect(StringReader r,String str) throws IOException
	{
		for (int i = 0; i < str.length(); i++)
		{
			int ch = r.read();
			if (ch != str.charAt(i))
				return false;
		}
		return true;
	}

	public String getContentRangeDescription(int range) {
		long start = ranges.get(2*range);
		// Stored ends are exclusive and Content-Range ends are inclusive, so [500,1000) on a
		// 1000-byte file prints "bytes 500-999/1000".
		long end = ranges.get(2*range+1) - 1;
		return "bytes " + Long.toString(start) + "-" + Long.toString(end) + "/" + Long.toString(fileLength);
	}

}
