/*
 * Checks how Security reads its JSON: which mode numbers map to which SecurityMode, when the code
 * pattern and the list of salted codes are kept, and that a code matches only the barcode its hash
 * was made from.
 */
package com.tellazo.shoppoints.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void barcodeMatchesItsSaltedHashOnly() throws Exception {
        // md5("4600000000017" + "x7Q")
        Security security = new Security(new JSONObject("{\"mode\": 1, \"authCodePattern\": \"(\\\\d+)\","
                + " \"authCodes\": [{\"salt\": \"x7Q\", \"hash\": \"e0392ac15bd818d5e4fd4311a71351d6\"}]}"));

        assertEquals(Security.SecurityMode.WALKIN, security.getMode());
        // In walk-in mode the pattern is dropped although the JSON gives one.
        assertNull(security.getCodePattern());
        assertTrue(security.getCodes().get(0).matchesBarcode("4600000000017"));
        assertFalse(security.getCodes().get(0).matchesBarcode("4600000000018"));
    }

    @Test
    public void unknownModeMeansNoSecurity() throws Exception {
        // Mode 9 maps to no known mode; the doubled escapes in the Java literal become one
        // backslash in the parsed value, C(\d+).
        Security security = new Security(new JSONObject("{\"mode\": 9, \"authCodePattern\": \"C(\\\\d+)\"}"));

        assertEquals(Security.SecurityMode.NONE, security.getMode());
        assertNull(security.getCodes());
        assertEquals("C(\\d+)", security.getCodePattern());
    }
}
