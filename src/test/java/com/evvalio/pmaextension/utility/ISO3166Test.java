/*
 * Checks ISO3166 conversion between 3-digit numeric and 3-letter alpha country codes in both
 * directions, and checks that unknown codes and codes of the wrong length are rejected.
 */
package com.evvalio.pmaextension.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ISO3166Test {

    @Test
    public void convertsNumericToAlphaAndBack() throws Exception {
        ISO3166 iso = ISO3166.getInstance();
        // get3CharacterAlpha and get3DigitNumeric return bytes, while get3CharacterAlphaStr
        // returns a String.
        assertArrayEquals("DEU".getBytes(), iso.get3CharacterAlpha("276"));
        assertEquals("GBR", iso.get3CharacterAlphaStr("826"));
        assertArrayEquals("840".getBytes(), iso.get3DigitNumeric("USA"));
        assertEquals("EGY ROU TLS", iso.get3CharacterAlphaStr("818") + " " + iso.get3CharacterAlphaStr("642") + " " + iso.get3CharacterAlphaStr("626"));
        assertArrayEquals("642".getBytes(), iso.get3DigitNumeric("ROU"));
    }

    @Test
    public void rejectsUnknownAndMalformedCodes() {
        // Each pair names the lookup to call and a code that must fail: an unknown code or one of
        // the wrong length, for each direction.
        String[][] bad = {{"numeric", "999"}, {"numeric", "27"}, {"alpha", "XXX"}, {"alpha", "DE"}};
        for (String[] code : bad) {
            try {
                if (code[0].equals("numeric")) {
                    ISO3166.getInstance().get3CharacterAlpha(code[1]);
                } else {
                    ISO3166.getInstance().get3DigitNumeric(code[1]);
                }
                // fail throws AssertionError, which is an Error rather than an Exception, so the
                // catch below does not swallow an accepted code.
                fail("accepted " + code[0] + " code " + code[1]);
            } catch (Exception expected) {
                // unknown or wrong-length code
            }
        }
    }
}
