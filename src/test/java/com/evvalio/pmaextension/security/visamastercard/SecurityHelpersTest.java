/*
 * Checks the CVC, PVV, DES key derivation and RSA cipher helpers against values recomputed in the
 * test with 3DES or BigInteger arithmetic. The test also checks how the CVC and PVV helpers fail
 * on bad input. Keys are double-length 3DES keys given as hex, and the same PAN is used
 * throughout.
 */
package com.evvalio.pmaextension.security.visamastercard;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.desKey;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.rsaKeyPair;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evvalio.pmaextension.security.RsaCipher;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.math.BigInteger;

import org.junit.Test;

/** The CVV, PVV, DES key and RSA helpers, checked against published vectors or the JDK. */
public class SecurityHelpersTest {

    /**
     * Double-length (16-byte) keys, written as 32 hex digits.
     */
    static final String KEY_A = "0123456789ABCDEFFEDCBA9876543210";
    static final String KEY_B = "00112233445566778899AABBCCDDEEFF";
    static final byte[] PAN = ByteArrayUtilities.byteify_nospaces("4123456789012345");

    @Test
    public void cvcWithDateFormatMatchesVisaVector() throws Exception {
        // The expiry date "8701" is read with the "yyMM" format given here.
        assertEquals("561", CvvCvcHelper.instance().generateCVC("4123456789012345", "8701", "yyMM", "101", desKey(KEY_A)));
        try {
            // genCVC is given month 13 and must throw CvvCvcException.
            CvvCvcHelper.instance().genCVC("4123456789012345", "8713", "101", desKey(KEY_A));
            fail("month 13 accepted");
        } catch (CvvCvcException expected) {
            // not a month
        }
    }

    @Test
    public void pvvFollowsVisaAlgorithm() throws Exception {
        // The PIN block is enciphered under KEY_A, which generatePVV takes as its first key.
        String pinBlock = hex(tdes(KEY_A, "041200A9876FEDCB", true)); // PIN 1234, format 0
        // TSP = 11 account digits || PVKI || 4 PIN digits, 3DES under the PVK, decimalised, first 4 digits
        String hash = hex(tdes(KEY_B, "4567890123411234", true));
        // Decimalisation keeps the hash's digits in order, then appends each letter A to F as 0 to
        // 5. The expected PVV is the PVKI "1" followed by the first four of those digits.
        String digits = hash.replaceAll("[A-F]", "") + hash.replaceAll("[0-9]", "").chars()
                .mapToObj(c -> String.valueOf(c - 'A')).reduce("", String::concat);
        assertEquals("1" + digits.substring(0, 4),
                PvvHelper.instance().generatePVV(desKey(KEY_A), desKey(KEY_B), pinBlock, PINBlockFormat.FORMAT_0, "4123456789012345", "1"));
        try {
            // A 15-digit PAN must raise PvvException, and its message must not contain the PAN.
            PvvHelper.instance().generatePVV(desKey(KEY_A), desKey(KEY_B), pinBlock, PINBlockFormat.FORMAT_0, "412345678901234", "1");
            fail("15-digit PAN accepted");
        } catch (PvvException expected) {
            assertFalse(expected.getMessage(), expected.getMessage().contains("412345678901234")); // the PAN stays out of logs
        }
    }

    @Test
    public void derivedCardKeyIsOptionAUnderTransportKey() throws Exception {
        // The derivation data is the last 14 PAN digits followed by PSN 01, then the bitwise
        // complement of those 8 bytes. It is 3DES-enciphered under KEY_A and set to odd parity,
        // then enciphered under KEY_B as the expected result.
        byte[] cardKey = oddParity(tdes(KEY_A, "2345678901234501" + "DCBA9876FEDCBAFE", true));
        String expected = hex(tdes(KEY_B, hex(cardKey), true));
        DesKeyHelper helper = DesKeyHelper.instance();
        KeyKcv inJava = helper.genEncryptedDerivedKey(PAN, (byte) 0x01, desKey(KEY_A), desKey(KEY_B));
        // The overload with DerivationOption.B must give the same enciphered key as the default
        // call.
        KeyKcv onHsm = helper.genEncryptedDerivedKey(PAN, (byte) 0x01, desKey(KEY_A), desKey(KEY_B), DerivationOption.B);
        assertEquals(expected, hex(inJava.getKeyData()));
        assertEquals(expected, hex(onHsm.getKeyData()));
        // The check value is the first 3 bytes of a zero block enciphered under the clear derived
        // key.
        assertEquals(hex(tdes(hex(cardKey), "0000000000000000", true)).substring(0, 6), hex(helper.generateKCV4Key(
                helper.deriveKey(PAN, (byte) 0x01, desKey(KEY_A)))));
    }

    @Test
    public void rsaCipherRecoversWhatThePrivateKeySigned() throws Exception {
        SCIKeyPair pair = rsaKeyPair(1024);
        // The leading 6A keeps the top bit clear, so toByteArray returns exactly 128 bytes with no
        // sign byte.
        byte[] block = new BigInteger("6A" + "42".repeat(126) + "BC", 16).toByteArray();
        byte[] signature = AffinaSCILocator.locate().signMessage(block, SCIHashParams.NO_HASH, PadMode.NoPadding, pair.getProtectedKey());
        assertArrayEquals(block, new RsaCipher(signature, AffinaSCI.rsaPublicKey(pair.getAuthenticKey())).doCipher());
        // Here the leading byte 80 sets the top bit. The block is built with byteify_nospaces
        // instead of BigInteger, so the input is 128 bytes, and the recovered block must match
        // that length.
        byte[] highBit = ByteArrayUtilities.byteify_nospaces("80" + "00".repeat(126) + "01"); // no sign byte in the result
        signature = AffinaSCILocator.locate().signMessage(highBit, SCIHashParams.NO_HASH, PadMode.NoPadding, pair.getProtectedKey());
        assertArrayEquals(highBit, new RsaCipher(signature, AffinaSCI.rsaPublicKey(pair.getAuthenticKey())).doCipher());
    }
}
