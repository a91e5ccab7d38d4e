package com.belridex.license;

import java.io.IOException;

/**
 * Upper-case hexadecimal encoding of license key data, two digits a byte.
 */
class Encoder
{
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray ();

	/**
	 * Return the hex digits of the given bytes.
	 */
	String encode (byte[] b)
	{
		StringBuffer buf = new StringBuffer (b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			// The mask drops the sign bits a negative byte brings into the shift, so -1 encodes as
			// "FF".
			buf.append (DIGITS[(b[i] >> 4) & 0xF]);
			buf.append (DIGITS[b[i] & 0xF]);
		}
		return buf.toString ();
	}

	/**
	 * Return the bytes of the given hex digits.
	 *
	 * @throws IOException if the text has an odd length or a character
	 *   that is not an upper-case hex digit
	 */
	byte[] decode (String s)
		throws IOException
	{
		// An empty text gives an empty array.
		if ((s.length () % 2) != 0)
			throw new IOException (s);

		byte[] b = new byte[s.length () / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) ((digit (s.charAt (2 * i)) << 4)
				| digit (s.charAt (2 * i + 1)));
		return b;
	}

	private static int digit (char c)
		throws IOException
	{
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		throw new IOException (String.valueOf (c));
	}
}
