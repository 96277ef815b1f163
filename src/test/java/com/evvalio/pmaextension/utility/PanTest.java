/*
 * Checks that Pan.getNextPossibleBin steps a PAN's BIN candidates from six leading digits down to
 * three, then gives null.
 */
package com.evvalio.pmaextension.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PanTest {

    @Test
    public void stepsBinFromSixDigitsDownToThree() {
        Pan pan = new Pan("3712345678901234");
        String bin = pan.getNextPossibleBin(null);
        assertEquals("371234", bin);
        assertEquals("37123", bin = pan.getNextPossibleBin(bin));
        assertEquals("3712", bin = pan.getNextPossibleBin(bin));
        assertEquals("371", bin = pan.getNextPossibleBin(bin));
        assertNull(pan.getNextPossibleBin(bin));
        // A seven-digit argument gives the six-digit candidate.
        assertEquals("371234", pan.getNextPossibleBin("3712345"));
    }
}
