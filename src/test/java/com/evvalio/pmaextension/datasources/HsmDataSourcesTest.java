/*
 * Calls the data sources that compute with keys (the SCE source, the SCI EMV source and the EMV
 * track source) through DataSourceRunner. Most expected results are recomputed with the JDK's
 * triple DES. KEY_A and KEY_B are double-length keys that serve in turn as master, protection,
 * zone PIN and verification keys. Tests also check that bad algorithms, usages, formats and
 * options are refused.
 */
package com.evvalio.pmaextension.datasources;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.assertRefused;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.collect;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.desKey;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hexOutput;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.output;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.rsaKeyPair;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.tdes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.pmaextension.datasources.emv.EMVDataSource;
import com.evvalio.pmaextension.datasources.sce.SceDataSource;
import com.evvalio.pmaextension.datasources.sce.SciEmvDataSource;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.security.AffinaSCI;

import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

/** The data sources that compute on the HSM, run as the host runs them, checked against the JDK or published vectors. */
public class HsmDataSourcesTest {

    /**
     * Both keys are 32 hex digits, the length that tdes and desKey expect.
     */
    static final String KEY_A = "0123456789ABCDEFFEDCBA9876543210";
    static final String KEY_B = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void sceEnciphersKeysAndParsesRsaPublicKey() throws Exception {
        SceDataSource sce = new SceDataSource("sce");
        DataStore raw = collect(sce, "RawDesKey", "DesKey", desKey(KEY_B), "ProtKey", desKey(KEY_A));
        // The first 8 bytes of the output are the first half of KEY_B enciphered under KEY_A in
        // ECB.
        byte[] first = tdes(KEY_A, KEY_B.substring(0, 16), true);
        assertEquals(hex(first), hexOutput(raw, "RawDesKey").substring(0, 16));

        SCIKeyPair issuer = rsaKeyPair(1024);
        SCIKeyPair icc = rsaKeyPair(1024);
        // The DDA certificate is signed with the issuer's private key and carries the ICC public
        // key.
        DataStore dda = collect(sce, "genEMVDDACertificate", "pan", "4123456789012345", "emvSDADataList", ",emv.X,",
                "IssPrivateKey", issuer.getProtectedKey(), "ExpiryDate", "2712", "PublicKey", icc.getAuthenticKey());
        RSAPublicKey iccPublic = AffinaSCI.rsaPublicKey(icc.getAuthenticKey());
        String modulus = hexOutput(dda, "emvDDAPublicKeyModulus");
        // The modulus output is the ICC key's whole modulus.
        assertEquals(iccPublic.getModulus().toString(16).toUpperCase(), modulus);
        assertEquals("010001", hexOutput(dda, "emvDDAPublicKeyExponent"));
        // The remainder is the modulus from byte 86 on, which is 42 bytes of a 128-byte modulus.
        assertEquals(modulus.substring(2 * 86), hexOutput(dda, "emvICCPublicKeyRemainder"));
        // The expiry given as 2712 comes back with its two digit pairs swapped, as 1227.
        assertEquals("1227", hexOutput(dda, "emvDDACertificateExpirationDate"));

        // Each call below names something the source does not accept: algorithm DES4, key usage
        // XYZ, and a DES key where an RSA key is needed.
        assertRefused(sce, "GenDesKey", "Algorithm", "DES4", "KeyUsage", "BDK");
        assertRefused(sce, "GenRSAKey", "KeySize", 512, "KeyUsage", "XYZ", "PubExp", 3, "RSAKeyUsage", "RSA_CRT");
        assertRefused(sce, "CrtKey", "ProtKey", desKey(KEY_A), "RSAKey", desKey(KEY_B));
    }

    @Test
    public void sciEmvDerivesCardKeyWithOptionA() throws Exception {
        DataStore out = collect(new SciEmvDataSource("sci"), "DeriveEmvCardKey", "kek", desKey(KEY_B), "masterKey", desKey(KEY_A),
                "pan", "4123456789012345", "psn", "01", "derivationOption", "A");
        // Y = rightmost 16 digits of PAN || PSN; card key = 3DES(Y) || 3DES(Y xor FF..FF), odd parity
        byte[] cardKey = oddParity(tdes(KEY_A, "2345678901234501" + "DCBA9876FEDCBAFE", true));
        // The card key leaves the data source enciphered under the kek, KEY_B.
        assertEquals(hex(tdes(KEY_B, hex(cardKey), true)), hexOutput(out, "emvIccKey"));
        // The check value is the first 3 bytes of eight zero bytes enciphered under the card key.
        assertEquals(hex(tdes(hex(cardKey), "0000000000000000", true)).substring(0, 6), hexOutput(out, "emvIccKcv"));
    }

    @Test
    public void sciEmvTranslatesPinFromFormat0ToFormat1() throws Exception {
        SciEmvDataSource sci = new SciEmvDataSource("sci");
        // PIN 1234 in format 0 for PAN 4123456789012345: 041234FFFFFFFFFF xor 0000345678901234
        String pinBlock = hex(tdes(KEY_A, "041200A9876FEDCB", true));
        DataStore out = collect(sci, "TranslatePin", "PinFrom", pinBlock, "accountNumber", "4123456789012345",
                "FormatFrom", "FORMAT_0", "FormatTo", "FORMAT_1", "ZpkFrom", desKey(KEY_A), "ZpkTo", desKey(KEY_B));
        // The translated block is deciphered under the target zone PIN key to check its clear
        // form.
        String format1 = hex(tdes(KEY_B, hexOutput(out, "PinTo"), false));
        // Format 1: control digit 1, length 4, PIN 1234, then ten more digits whose values are not
        // fixed.
        assertTrue(format1, format1.matches("141234[0-9]{10}"));
        // The reverse translation, from format 1 to format 0, is refused.
        assertRefused(sci, "TranslatePin", "PinFrom", pinBlock, "accountNumber", "4123456789012345",
                "FormatFrom", "FORMAT_1", "FormatTo", "FORMAT_0", "ZpkFrom", desKey(KEY_A), "ZpkTo", desKey(KEY_B));
        // Derivation option C is refused.
        assertRefused(sci, "DeriveEmvCardKey", "kek", desKey(KEY_B), "masterKey", desKey(KEY_A),
                "pan", "4123456789012345", "psn", "01", "derivationOption", "C");
    }

    @Test
    public void emvGeneratesVisaCvvAndSplitsTracks() throws Exception {
        EMVDataSource emv = new EMVDataSource("emv");
        String track1 = "%B4123456789012345^SMITH/JOHN^8701101123456789000000?";
        // published Visa CVV vector: CVK 0123456789ABCDEF/FEDCBA9876543210, PAN 4123456789012345, 8701, 101 -> 561
        assertEquals("561", output(collect(emv, "GenerateCVV", "track1Data", track1, "cvvMasterKey", desKey(KEY_A)), "cvv"));
        // After the separator, track 2 holds expiry 8701, service code 101 and then the
        // discretionary data.
        DataStore parts = collect(emv, "GetTrack2Components", "track2Data", ";4123456789012345=87011011234567890?");
        assertEquals("4123456789012345", output(parts, "pan"));
        assertEquals("101", output(parts, "serviceCode"));
        assertEquals("1234567890", output(parts, "Track2DiscretionaryData"));
        // Only the service code inside track 1 changes, from 101 to 201.
        assertEquals("%B4123456789012345^SMITH/JOHN^8701201123456789000000?",
                output(collect(emv, "SetTrack1ServiceCode", "track1Data", track1, "ServiceCode", "201"), "track1"));
        // Track 1 without its leading % character is refused.
        assertRefused(emv, "GetTrack1Components", "track1Data", track1.substring(1));
        DataStore vsdc = collect(emv, "generateVsdcApplicationBuildData", "iTrack1Data", "%B4123456789012345678^SMITH/JOHN^8701101123456789000000?",
                "iTrack2Data", ";4123456789012345678=87011011234567890?", "serviceCodeType", "use supplied", "serviceCode", "201",
                "cvvType", "as is", "pvvType", "as is", "iTrack1DiscretionaryData", "", "iTrack2ChipData", "",
                "iapplicationPANSequenceNumber", "1", "iPan", "4123456789012345678");
        // With "use supplied", the service code comes out as two bytes, 0201, and the track 2
        // discretionary data as 1234567890.
        assertEquals("0201 1234567890", hexOutput(vsdc, "oServiceCode") + " " + hexOutput(vsdc, "oTrack2Data"));
        // A 19-digit PAN, separator D, expiry, service code 201 and discretionary data make 37
        // digits, so one F pads them to 19 whole bytes.
        assertEquals("4123456789012345678D87012011234567890F", hexOutput(vsdc, "oTrack2EquivalentData"));
    }

    @Test
    public void emvMasksTheSpanGivenNotAnEarlierCopy() throws Exception {
        // Characters at index 6 to 11 are replaced by the six # of the mask, since end index 12 is
        // exclusive, so 411111 and 1111 stay.
        assertEquals("411111######1111", output(collect(new EMVDataSource("emv"), "GenerateMaskedData", "iDataValue", "4111111111111111",
                "iMaskValue", "######", "iMaskStartIndex", 6, "iMaskEndIndex", 12, "oDataType", "string", "oTag", ""), "maskedData"));
    }
}
