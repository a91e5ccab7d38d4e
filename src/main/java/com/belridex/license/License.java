package com.belridex.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;

/**
 * A license granting a set of capabilities, with optional expiration and
 * maintenance expiration dates.
 */
public final class License 
{
	/**
	 * Number of millis in a day.
	 **/ 
	private static final long MILLIS_PER_DAY = 86400000L; 

	private static final Localizer _loc = Localizer.forPackage
		(License.class);

	/**
	 * Holds the key exactly as it was passed in, dashes and spaces included; only the generating
	 * constructor builds a dashed form.
	 */
	private final String _license;
    private final long _expiration;
    private final long _maint;
    private final int _cap;
    private final byte _entropy;
    private final Capabilities _capInfo;



	/**
	 * Constructor. Supply the license to parse.
	 **/
    public License(String license, Capabilities capInfo) 
    {
        // The placeholder prompt text is rejected like an empty key, and is matched
        // case-insensitively after trimming.
        if (license == null || license.length () == 0
            || license.trim().equalsIgnoreCase("Enter License Key Here")) 
        {
            throw new LicenseException (_loc.get ("null-license"));
        }

        StringBuffer lic = new StringBuffer();

        // remove delimiting dashes and spaces and check validity
        for (int i = 0; i < license.length (); i++) 
        {
            char c = license.charAt (i);
            if ((c == '-') || (c == ' '))
                continue;
            if (((c < '0') || (c > '9')) && ((c < 'A') || (c > 'F')))
            {
                // Only reached after an invalid character is found. A key starting with '3' and
                // having a dash at index 7 gets its own message instead of the generic one.
                if ((license.charAt (0) == '3') && (license.length () > 8) 
                	&& (license.charAt (7) == '-')) 
                {
                    throw new LicenseException(_loc.get("old-license", license));
                }

                throw new LicenseException(_loc.get("bad-license", license));
            }

            if ((c != '-') && (c != ' '))
                lic.append (c);
        }

        // decode:
        // byte 0: entropy
        // short 1: days to expiration
        // short 2: days to maintenance expiration
        // int 1: capabilities
        try 
        {
            // Byte layout is 1 + 2 + 2 + 4 = 9 bytes. A shorter result ends in EOFException,
            // reported as bad-license; bytes past the ninth are ignored.
            byte[] b = unrotate(new Encoder().decode(lic.toString()));
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
            _entropy = dis.readByte();
            // Days count from the epoch. A stored 11 becomes 11 * 86400000 = 950400000 ms, and 0
            // stays 0, meaning unlimited.
            _expiration = dis.readShort() * MILLIS_PER_DAY;
            _maint = dis.readShort() * MILLIS_PER_DAY;
            _cap = dis.readInt();
            dis.close();
        } 
        catch (IOException ioe) 
        {
            throw new LicenseException(_loc.get("bad-license", license), ioe);
        }

        _license = license;
        _capInfo = capInfo;
	}

	/**
	 * Date arguments may be null, meaning unlimited, which is stored as 0.
	 */
	License (Date expiration, Date maintExpiration, int capabilities,
		Capabilities capInfo)
	{
        // Math.random() is below 1, so the entropy is 0..126 and never negative. Rotation counts
        // therefore stay non-negative.
        _entropy = (byte) (int) (Math.random()*0x7F);
        _expiration = (expiration == null) ? 0 : expiration.getTime ();
        _maint = (maintExpiration == null) ? 0 : maintExpiration.getTime ();
        _cap = capabilities;
        _capInfo = capInfo;

        byte[] b = null;
        try 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte (_entropy);
            if (_expiration == 0) 
            {
                dos.writeShort(0);
            } 
            else 
            {
                // Day count is rounded up by one. For example, 10.5 days after the epoch is
                // written as 11. Only the low 16 bits are written.
                dos.writeShort((short) (_expiration / MILLIS_PER_DAY) + 1);
            }

            if (_maint == 0) 
            {
                dos.writeShort(0);
            } 
            else 
            {
                dos.writeShort((short) (_maint / MILLIS_PER_DAY) + 1);
            }

            dos.writeInt(_cap);
            dos.close();
            b = baos.toByteArray();
            baos.close();
        } 
        catch (IOException ioe) 
        {
            throw new LicenseException(ioe);
        }

        String lic = new Encoder().encode(rotate(b));

        // needs to be a multiple of 4
        for (; (lic.length() % 4) != 0; lic = lic + "0") {}

        // add dashes
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < lic.length(); i++) 
        {
            buf.append(lic.charAt(i));
            // For example, "ABCDEFGH" becomes "ABCD-EFGH", with no trailing dash.
            if (((i % 4) == 3) && (i != lic.length() - 1)) 
            {
                buf.append("-");
            }
        }

        _license = buf.toString();
	}

	/**
	 * Return the key for viewing/storage.
	 **/
	String getLicenseKey ()
	{
		return _license;
	}

	/**
	 * Return all capabilities associated with this license.
	 **/
	public int getCapabilities ()
	{
		return _cap;
	}

	/**
	 * Return whether this license has any of the given capabilities.
	 **/
	public boolean hasCapabilities (int cap)
	{
		// True if any requested bit is set, not all of them; a mask of 0 gives false.
		return (_cap & cap) != 0;
	}

	/**
	 * Assert that the license contains any of the specified capabilities.
	 *
	 * @throws LicenseException if none of the capabilities are present or
	 *   the license is expired.
	 **/
	public void assertCapabilities (int cap)
	{
		assertNotExpired ();
		if (!hasCapabilities (cap))
			throw new LicenseException (_loc.get ("no-capability", _license,
				StringUtils.join (_capInfo.getDescription (cap), ",")));
	}

	/**
	 * Return the expiration date.
	 *
	 * @return the expiration date, or null if it is unlimited.
	 **/
	public Date getExpiration ()
	{
        return (_expiration == 0) ? null : new Date (_expiration);
	}

	/**
	 * Assert that the license has not expired.
	 *
	 * @throws LicenseException if the current date is past the expiration.
	 **/
	public void assertNotExpired ()
	{
		// Zero means the license never expires.
		if (_expiration != 0 && _expiration < System.currentTimeMillis ())
        {
            throw new LicenseException (_loc.get ("expired", _license,
				getExpiration ()));
        }
	}

	/**
	 * Return the maintenance expiration date.
	 *
	 * @return the maintenance expiration date, or null if it is unlimited.
	 **/
	public Date getMaintenanceExpiration ()
	{
        return (_maint == 0) ? null : new Date (_maint);
	}

	/**
	 * Assert that the license has not expired for maintenance with the
	 * given most-recent release date.
	 *
	 * @throws LicenseException if the maintenance date is past the expiration.
	 **/
	public void assertMaintenanceNotExpired (Date release)
	{
		if (_maint != 0 && _maint < release.getTime ())
        {
            throw new LicenseException (_loc.get ("maint-expired", _license,
				getMaintenanceExpiration(), release));
        }
	}

	/**
	 * Return a description of the license.
	 **/
	public String toString ()
	{
		Object exp = "-", maint = "-";
        if (_expiration != 0)
            exp = new Date (_expiration);
        if (_maint != 0)
            maint = new Date (_maint);
        return _loc.get ("license-desc", new Object[]{
			StringUtils.join (_capInfo.getDescription (_cap), ","), exp, maint});
	}

    /**
     * Rotate all bytes in this array excluding the first byte.
     * Each byte is rotated by the sum of its position in the array and
     * the entropy.
     *
     * @param b the bytes to rotate
     * @return the rotated bytes
     */
    private static byte[] rotate(byte[] b) {
        // Byte 0 is left as is because it is the entropy that unrotate reads back.
        for (int i = 1; i < b.length; i++)
            b[i] = rotate(b[i], b[0], i);
        return b;
    }

    /**
     * Rotate the given byte.
     *
     * @param b the byte to rotate
     * @param rot the entropy
     * @param index index of byte to rotate
     * @return rotated byte
     */
    private final static byte rotate(byte b, byte rot, int index) {
        // Wraps around, so 127 rotated by 2 gives -128, then -127. This equals adding rot + index
        // modulo 256.
        for (int i = 0; i < (rot + index); i++) {
            if (b == Byte.MAX_VALUE)
                b = Byte.MIN_VALUE;
            else
                b += 1;
        }
        return b;
    }

    /**
     * Unrotate all bytes in this array excluding the first byte.
     * Each byte is unrotated by the sum of its position in the array and
     * the entropy.
     *
     * @param b the bytes to unrotate
     * @return the unrotated bytes
     */
    private static byte[] unrotate(byte[] b) {
        for (int i = 1; i < b.length; i++)
            b[i] = unrotate(b[i], b[0], i);
        return b;
    }

    /**
     * Unrotate the given byte.
     *
     * @param b the byte to unrotate
     * @param rot the entropy
     * @param index index of byte to unrotate
     * @return unrotated byte
     */
    private final static byte unrotate(byte b, byte rot, int index) {
        // Exact inverse of rotate: steps down with wraparound the same number of times.
        for (int i = 0; i < (rot + index); i++) {
            if (b == Byte.MIN_VALUE)
                b = Byte.MAX_VALUE;
            else
                b -= 1;
        }
        return b;
    }

}
