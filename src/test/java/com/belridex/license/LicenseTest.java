package com.belridex.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import serp.util.Localizer;

/**
 * Keys the licence check must refuse, each with its own message. No key
 * here is of a kind the check accepts.
 */
public class LicenseTest {
    /**
     * Messages are looked up by key in the same package's bundle, so the test follows the
     * localized text.
     */
    private static final Localizer _loc = Localizer.forPackage(License.class);

    private static void assertRefused(String key, String message) {
        try {
            // The constructor itself performs the check and throws on refusal.
            new License(key, null);
            fail("accepted: " + key);
        } catch (LicenseException le) {
            assertEquals(message, le.getMessage());
        }
    }

    @Test
    public void testMissingKeyAndPlaceholder() {
        assertRefused(null, _loc.get("null-license"));
        // The placeholder text is refused with the same message as no key at all.
        assertRefused(" Enter License Key Here ", _loc.get("null-license"));
    }

    @Test
    public void testMalformedKeys() {
        // a character outside 0-9 and A-F
        assertRefused("ABCD-EFGH", _loc.get("bad-license", "ABCD-EFGH"));
        // hex, but decoding to fewer bytes than a key holds
        assertRefused("ABCD", _loc.get("bad-license", "ABCD"));
        // an odd number of hex digits cannot be decoded into bytes
        assertRefused("ABC", _loc.get("bad-license", "ABC"));
    }

    @Test
    public void testOldFormatKey() {
        // A key with digits, then a dash, is reported as old format rather than as a bad key.
        assertRefused("3000000-XXXX", _loc.get("old-license", "3000000-XXXX"));
    }

    @Test
    public void testEncoderKeepsSignedBytes() throws Exception {
        // 0xAB and -1 are negative as bytes. They must encode as "AB" and "FF" with no sign, and
        // decode back to the same bytes.
        byte[] b = { 0, 10, (byte) 0xAB, -1 };
        Encoder enc = new Encoder();
        assertEquals("000AABFF", enc.encode(b));
        assertArrayEquals(b, enc.decode("000AABFF"));
    }
}
