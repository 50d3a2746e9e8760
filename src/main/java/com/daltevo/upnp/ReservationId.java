/*
 * Holds a 128-bit identifier as two longs, created from SecureRandom or parsed back from its
 * 32-character lowercase hex form. toString and the String constructor round-trip, so an id sent
 * out as text compares equal to the object it came from, and equals and hashCode let ids serve as
 * map keys.
 */
package com.daltevo.upnp;

import java.security.SecureRandom;

public class ReservationId
{
	private static final String HEX = "0123456789abcdef";

	private long v1;
	private long v2;
	private SecureRandom random = new SecureRandom();
	
	public ReservationId()
	{
		v1 = random.nextLong();
		v2 = random.nextLong();
	}
	
	public ReservationId(String s)
	{
		// The string needs at least 32 characters, and only the first 32 are read; a shorter
		// string throws from substring.
		v1 = fromHex(s.substring(0, 16));
		v2 = fromHex(s.substring(16, 32));
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ReservationId))
			return false;
		
		ReservationId that = (ReservationId)obj;
		return this.v1 == that.v1 && this.v2 == that.v2;
	}

	public boolean equals(ReservationId that)
	{
		if (that == null)
			return false;
		return this.v1 == that.v1 && this.v2 == that.v2;
	}


	@Override
	public int hashCode()
	{
		long code = v1 ^ v2;
		// Folds both halves into 32 bits, so ids that are equal through equals always hash alike.
		return (int)(code ^ (code >> 32));
	}
	
	@Override
	public String toString()
	{
		return toHexString(v1) + toHexString(v2);
	}

	private String toHexString(long v)
	{
		StringBuilder sb = new StringBuilder(16);
		// Writes the high nibble first and always produces 16 digits, leading zeros included,
		// which is what fromHex expects.
		for (int i=60; i >= 0; i -= 4)
			sb.append(HEX.charAt((int)((v >> i) & 0xf)));
		return sb.toString();
	}
	
	
	private static long fromHex(String s)
	{
		long id = 0;
		for (int i=0; i<16; i++)
		{
			int val = s.charAt(i);
			// Digits are expected in lowercase: 'a' minus 87 gives 10. Because the shift wraps, a
			// leading digit of 8 or more gives back a negative long, as produced.
			if (val >= 'a')
				val -= 'a' - 10;
			else
				val -= '0';
			
			id = id * 16 + val;
		}
		return id;
	}
}
