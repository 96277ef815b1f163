/*
 * Runs the EMV and generic security data sources on data sets built by group and classified, with
 * RSA and DES keys from DataSourceRunner. The results are checked independently using the JDK's
 * raw RSA, SHA-1 and the tdes helper. Signed blocks are recovered with the issuer's public key and
 * compared byte by byte. Expected PIN blocks and derived keys are recomputed and compared. One
 * test writes rows into the SDS tables over JDBC at the pma.db.url system property. Its first
 * lookup must fail before those rows exist, so the order of its steps matters.
 */
package com.evvalio.pmaextension.datasources;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.assertRefused;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.collect;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.desKey;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hexOutput;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.output;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.rsaKeyPair;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.pma.security.ClassifiedSecurityDataSetGroup;
import com.evvalio.pma.security.SecurityDataSetGroup;
import com.evvalio.pmaextension.datasources.emv.EMVSecurityDataSource;
import com.evvalio.pmaextension.datasources.platformsecurity.GenericSecurityDataSource;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.multiissuer.Area;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.security.MIEncryptedKey;
import com.evvalio.standardinfrastructure.security.SecurityDataSet;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.Test;

/** The security data sources, run as the host runs them with security data sets, checked with the JDK. */
public class SecurityDataSourcesTest {

    /**
     * Two 16-byte double-length DES keys in hex, used both as stored keys via desKey and as raw
     * keys in tdes.
     */
    static final String KEY_A = "0123456789ABCDEFFEDCBA9876543210";
    static final String KEY_B = "00112233445566778899AABBCCDDEEFF";

    /** A security data set group with one set of the elements; keys become keys of the host's area. */
    static SecurityDataSetGroup group(String name, Object... namesAndValues) {
        // The arguments alternate name and value, so an odd count fails at i + 1. SCIKeyValue
        // values are wrapped as MIEncryptedKey under their element name and an area of
        // AffinaTOPLinkSessionManager.SCOPE. Other values are stored as given.
        SecurityDataSet set = new SecurityDataSet(name);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            set.put((String) namesAndValues[i], value instanceof SCIKeyValue ? new MIEncryptedKey((SCIKeyValue) value,
                    (String) namesAndValues[i], new Area(new Scope(AffinaTOPLinkSessionManager.SCOPE))) : value);
        }
        SecurityDataSetGroup group = new SecurityDataSetGroup(name);
        group.addSecurityDataSet(set);
        return group;
    }

    /**
     * Files the group under one classifier. The tests pass the selector they use, or a PAN prefix
     * such as "4123", which the lookups match against the PAN.
     */
    static ClassifiedSecurityDataSetGroup classified(String classifier, SecurityDataSetGroup group) {
        ClassifiedSecurityDataSetGroup classified = new ClassifiedSecurityDataSetGroup("classified");
        classified.classify(classifier, group);
        return classified;
    }

    /** The data the RSA key signed, recovered with its public key by the JDK. */
    static byte[] recover(SCIKey privateKey, byte[] signature) throws Exception {
        // Raw RSA with no padding. The public-key operation undoes a raw private-key signature and
        // returns the whole modulus-sized block: 128 bytes for a 1024-bit key.
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        rsa.init(Cipher.ENCRYPT_MODE, AffinaSCI.rsaPublicKey(privateKey));
        return rsa.doFinal(signature);
    }

    /**
     * The parts are hashed in order as one message, so sha1(a, b) is the SHA-1 of a followed by b.
     */
    static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            sha1.update(part);
        }
        return sha1.digest();
    }

    @Test
    public void ddaCertificatesAreSignedByTheIssuerKey() throws Exception {
        EMVSecurityDataSource emv = new EMVSecurityDataSource("emv");
        SCIKey issuer = rsaKeyPair(1024).getProtectedKey();
        DataStore dda = collect(emv, "GenerateEMVDDACertificate", "pan", "4123456789012345", "KeySize", 768,
                "IssPrivateKey", issuer, "publicKeyExponent", new byte[] {1, 0, 1}, "ExpiryDate", new byte[] {0x27, 0x12},
                "rsaKeyType", "ME", "kek", desKey(KEY_B), "lengthBytes", 0, "cipherMode", "ECB", "cardScheme", "VSDC",
                "certSN", new byte[] {0, 0, 1}, "staticAuthenticationData", new byte[] {0x5A, 0x01});
        // Recovered header: 6A, format 04, the PAN padded with FFFF to 10 bytes, and the expiry as
        // 1227 where the input was 0x27 0x12. Then serial 000001, algorithm bytes 01 01 and the
        // key length 0x60. That is 96 bytes for 768 bits, 20 bytes in all, and the 128-byte block
        // ends with BC.
        byte[] certificate = recover(issuer, (byte[]) output(dda, "emvIccCert"));
        assertEquals("6A044123456789012345FFFF1227000001010160", hex(Arrays.copyOf(certificate, 20)));
        assertEquals((byte) 0xBC, certificate[127]);
        // modulus/exponent form: the private exponent under the KEK, then the modulus; the public exponent is 65537
        byte[] modulusExp = (byte[]) output(dda, "emvDDAPublicKeyModulusExp");
        BigInteger d = new BigInteger(1, tdes(KEY_B, hex(Arrays.copyOf(modulusExp, 96)), false));
        BigInteger n = new BigInteger(1, Arrays.copyOfRange(modulusExp, 96, 192));
        // Raising 424242 to 65537 and then to d returns it mod n only if d is the private exponent
        // matching n. This proves the encrypted half and the modulus belong together.
        BigInteger m = BigInteger.valueOf(424242);
        assertEquals(m, m.modPow(BigInteger.valueOf(65537), n).modPow(d, n));

        // This form signs a prepared body. Its 4-byte key C1C2C3C4 ends at byte 25 of the
        // recovered block, after the 6A header.
        byte[] body = ByteArrayUtilities.byteify_nospaces("044123456789012345FFFF12270000010101" + "04" + "01" + "C1C2C3C4" + "03" + "5A01");
        byte[] signed = (byte[]) output(collect(emv, "GenerateEMVDDACertificate8000", "IssPrivateKey", issuer,
                "staticAuthenticationData", body), "emvIccCert");
        // The output is tag 9F46 with the long-form length 81 80 (128), followed by the signature,
        // which is why recovery starts at byte 4.
        assertEquals("9F468180", hex(Arrays.copyOf(signed, 4)));
        byte[] recovered = recover(issuer, Arrays.copyOfRange(signed, 4, signed.length));
        assertEquals("6A044123456789012345FFFF12270000010101" + "04" + "01" + "C1C2C3C4", hex(Arrays.copyOf(recovered, 25)));
        // The byte after the short key is BB padding, not the following exponent.
        assertEquals((byte) 0xBB, recovered[25]);
    }

    @Test
    public void sdaSignatureCoversDacAndStaticData() throws Exception {
        SCIKey issuer = rsaKeyPair(1024).getProtectedKey();
        byte[] staticData = ByteArrayUtilities.byteify_nospaces("5A0841234567890123455F24032712315F25032001019F0702FF00");
        byte[] signature = (byte[]) output(collect(new EMVSecurityDataSource("emv"), "GenerateSDASignature",
                "staticAuthenticationData", staticData, "signingKey", issuer, "dataAuthenticationCode", new byte[] {(byte) 0xDA, (byte) 0xC1}), "SdaSignature");
        byte[] recovered = recover(issuer, signature);
        // The body runs from after the 6A header up to the 20-byte hash at 107..126, just before
        // the BC trailer at 127.
        byte[] body = Arrays.copyOfRange(recovered, 1, 128 - 21);
        // The block starts with 6A 03, hash algorithm 01, the DAC DAC1 and then BB padding. The
        // hash covers the body followed by the static data.
        assertEquals("6A0301DAC1BBBB", hex(Arrays.copyOf(recovered, 7)));
        assertArrayEquals(sha1(body, staticData), Arrays.copyOfRange(recovered, 107, 127));
    }

    @Test
    public void pinAndDataAreTranslatedToTheOtherKey() throws Exception {
        EMVSecurityDataSource emv = new EMVSecurityDataSource("emv");
        String pinBlock = hex(tdes(KEY_A, "041200A9876FEDCB", true)); // PIN 1234, format 0, PAN 4123456789012345
        // The ZPK holding KEY_A is found through selector PIN, and the result is re-encrypted
        // under KEY_B.
        ClassifiedSecurityDataSetGroup sets = classified("PIN", group("PIN", "ZPK", desKey(KEY_A)));
        byte[] translated = (byte[]) output(collect(emv, "TranslatePIN", "dataSets", sets, "selector", "PIN", "transportKeyName", "ZPK",
                "encipheredPIN", pinBlock, "pan", "4123456789012345", "iFormat", 0, "oFormat", 1, "transportKey", desKey(KEY_B)), "reEncipheredPIN");
        // The format 1 block is 1, length 4, PIN 1234, then ten fill digits. The fill is not fixed
        // by the inputs, so only the shape is checked.
        assertTrue(hex(tdes(KEY_B, hex(translated), false)).matches("141234[0-9]{10}"));
        // Remote translation changes only the key: the expected value is the same clear block
        // under KEY_B.
        assertEquals(hex(tdes(KEY_B, "041200A9876FEDCB", true)), hexOutput(collect(emv, "TranslateData4Remote", "dataSets", sets,
                "selector", "PIN", "iTransportKeyName", "ZPK", "encipheredData", pinBlock, "oTransportKey", desKey(KEY_B)), "reEncipheredData"));
        // A transport key name absent from the set must be refused.
        assertRefused(emv, "TranslatePIN", "dataSets", sets, "selector", "PIN", "transportKeyName", "MISSING",
                "encipheredPIN", pinBlock, "pan", "4123456789012345", "iFormat", 0, "oFormat", 1, "transportKey", desKey(KEY_B));
    }

    @Test
    public void cardKeysAreDerivedWrappedAndChecked() throws Exception {
        EMVSecurityDataSource emv = new EMVSecurityDataSource("emv");
        // Option A for PAN 4123456789012345 and PSN 01: the rightmost 16 digits of PAN || PSN are
        // 2345678901234501. The second half is that value XOR FF...FF, DCBA9876FEDCBAFE. Both
        // halves are encrypted under the master key and set to odd parity.
        byte[] cardKey = oddParity(tdes(KEY_A, "2345678901234501" + "DCBA9876FEDCBAFE", true));
        // Empty key names 2 to 4 mean only MK1 is derived.
        DataStore keys = collect(emv, "GenerateEncryptedDESData", "selector", "", "dataSets", group("MK", "MK1", desKey(KEY_A)),
                "pan", ByteArrayUtilities.byteify_nospaces("4123456789012345"), "psn", new byte[] {1}, "key1Name", "MK1",
                "key2Name", "", "key3Name", "", "key4Name", "", "transportKey", desKey(KEY_B), "derivationOption", "");
        assertEquals(hex(tdes(KEY_B, hex(cardKey), true)), hexOutput(keys, "encryptedKeys"));
        // The check value is the first three bytes of zeros encrypted under the card key.
        assertEquals(hex(tdes(hex(cardKey), "0000000000000000", true)).substring(0, 6), hexOutput(keys, "kcvs"));
        // The output transport key is wrapped under the input one, and its check value must match
        // generateKCV4Key for the same key.
        DataStore wrapped = collect(emv, "GenerateEncryptedWrapData", "iTransportKey", desKey(KEY_B), "oTransportKey", desKey(KEY_A));
        assertEquals(hex(tdes(KEY_B, KEY_A, true)), hexOutput(wrapped, "encryptedKeys"));
        assertEquals("08D7B4", hexOutput(wrapped, "kcvs"));
        assertEquals("08D7B4", hexOutput(collect(emv, "generateKCV4Key", "key", desKey(KEY_A)), "kcvs"));
    }

    @Test
    public void shortPanIsRightAlignedInTheDerivationData() throws Exception {
        // option A for a 12-digit PAN: 00 || PAN || PSN, zero-padded on the left
        byte[] cardKey = oddParity(tdes(KEY_A, "0041234567890102" + "FFBEDCBA9876FEFD", true));
        DataStore keys = collect(new EMVSecurityDataSource("emv"), "GenerateEncryptedDESData", "selector", "", "dataSets",
                group("MK", "MK1", desKey(KEY_A)), "pan", ByteArrayUtilities.byteify_nospaces("412345678901"), "psn", new byte[] {2},
                "key1Name", "MK1", "key2Name", "", "key3Name", "", "key4Name", "", "transportKey", desKey(KEY_B), "derivationOption", "");
        assertEquals(hex(tdes(KEY_B, hex(cardKey), true)), hexOutput(keys, "encryptedKeys"));
    }

    @Test
    public void keysAreFoundByGroupPriorityBinAndName() throws Exception {
        GenericSecurityDataSource generic = new GenericSecurityDataSource("generic");
        // Both groups hold ALC, and the application set's value is expected to win over the fcs
        // set.
        assertEquals("application ALC", output(collect(generic, "getAlc", "applicationSets", group("app", "ALC", "application ALC"),
                "fcsSets", group("fcs", "ALC", "fcs ALC")), "alc"));
        DataStore key = collect(generic, "getKey", "productSets", group("product", "MK", desKey(KEY_A)), "keyName", "MK");
        // The key id is the element name, and the scope is the one group gave the key's area.
        assertEquals("MK", output(key, "masterKeyId"));
        assertEquals(AffinaTOPLinkSessionManager.SCOPE, output(key, "masterKeyScope"));
        // The classifier 4123 matches the start of the PAN, so that group's CSC_MK, KEY_A, is
        // returned.
        assertEquals(KEY_A, hex(((SCIKeyValue) output(collect(generic, "getCscMasterKey", "productSets",
                classified("4123", group("bin", "CSC_MK", desKey(KEY_A))), "pan", "4123456789012345"), "cscMasterKey")).getKeyValue()));
        DataStore classifiedKeys = collect(generic, "getClassifiedKeys", "dataSets", classified("G", group("G", "K1", desKey(KEY_A))),
                "selectGroup", "G", "keyName1", "K1", "keyName2", "", "keyName3", "", "keyName4", "");
        assertTrue(output(classifiedKeys, "emvKey1") instanceof SCIKey);
        // An empty key name leaves its output null rather than failing.
        assertNull(output(classifiedKeys, "emvKey2"));
        // No classifier matches PAN 4123456789012345, so the lookup must be refused.
        assertRefused(generic, "getCscMasterKey", "productSets", classified("999", group("bin", "CSC_MK", desKey(KEY_A))),
                "pan", "4123456789012345");
    }

    @Test
    public void issuerKeyTlvsComeFromVerifiedCertificates() throws Exception {
        // a Visa-layout CA public key file and issuer certificate, made with a fresh CA key of exponent 3
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)));
        java.security.KeyPair ca = generator.generateKeyPair();
        // A 1024-bit modulus has its top bit set, so toByteArray adds a leading zero sign byte.
        // Taking bytes 1..129 strips it and leaves 128 bytes.
        byte[] caModulus = Arrays.copyOfRange(((RSAPublicKey) ca.getPublic()).getModulus().toByteArray(), 1, 129);
        byte[] ridIndex = ByteArrayUtilities.byteify_nospaces("A00000000395");
        ByteArrayOutputStream caFile = new ByteArrayOutputStream();
        caFile.writeBytes(ByteArrayUtilities.byteify_nospaces("20000000000080" + "0101"));
        caFile.writeBytes(ridIndex);
        caFile.writeBytes(caModulus);
        caFile.write(3);
        // The CA file ends with the exponent and the SHA-1 of RID and index, modulus and exponent.
        caFile.writeBytes(sha1(ridIndex, caModulus, new byte[] {3}));
        SCIKeyPair issuer = rsaKeyPair(1024);
        byte[] issuerModulus = Arrays.copyOfRange(AffinaSCI.rsaPublicKey(issuer.getAuthenticKey()).getModulus().toByteArray(), 1, 129);
        // The certificate has 128 bytes. The header (15), hash (20) and trailer (1) take 36 of
        // them, leaving a 92-byte key field, so the last 36 (0x24) modulus bytes go in the
        // remainder.
        byte[] remainder = Arrays.copyOfRange(issuerModulus, 92, 128);
        byte[] body = ByteArrayUtilities.byteify_nospaces("02" + "412345FF" + "1227" + "000001" + "0101" + "80" + "01"
                + hex(Arrays.copyOf(issuerModulus, 92)));
        // The issuer hash covers the body, the remainder and exponent 03. The raw RSA decrypt
        // below applies the CA private key, which is the signing operation.
        byte[] block = ByteArrayUtilities.byteify_nospaces("6A" + hex(body) + hex(sha1(body, remainder, new byte[] {3})) + "BC");
        Cipher sign = Cipher.getInstance("RSA/ECB/NoPadding");
        sign.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) ca.getPrivate());
        String issuerFile = "24000000" + "00412345FF" + "0000000000" + "24" + hex(remainder) + "0103" + "95" + hex(sign.doFinal(block));

        GenericSecurityDataSource generic = new GenericSecurityDataSource("generic");
        DataStore tlvs = collect(generic, "getEmvAsymmetricSecData", "productSets", classified("412345", group("bin",
                "CA_CERTIFICATE", caFile.toByteArray(), "ISSUER_CERTIFICATE", ByteArrayUtilities.byteify_nospaces(issuerFile),
                "ISSUER_KEY", issuer.getProtectedKey())), "pan", "4123456789012345", "aid", "A0000000031010", "dac", new byte[] {(byte) 0xDA, (byte) 0xC1});
        // The remainder is TLV 92 with length 24. The exponent is 9F32 01 03, the CA index is 8F
        // 01 95, and the certificate is 90 81 80 followed by 128 bytes.
        assertEquals("92" + "24" + hex(remainder), hexOutput(tlvs, "issuerPkRemainder"));
        assertEquals("9F320103", hexOutput(tlvs, "issuerPkExponent"));
        assertEquals("8F0195", hexOutput(tlvs, "capki"));
        assertEquals("908180", hexOutput(tlvs, "issuerCertificate").substring(0, 6));
        // Replaces the last signature byte with 00 and drops ISSUER_KEY; the call is expected to
        // be refused.
        String tampered = issuerFile.substring(0, issuerFile.length() - 2) + "00";
        assertRefused(generic, "getEmvAsymmetricSecData", "productSets", classified("412345", group("bin",
                "CA_CERTIFICATE", caFile.toByteArray(), "ISSUER_CERTIFICATE", ByteArrayUtilities.byteify_nospaces(tampered))),
                "pan", "4123456789012345", "aid", "A0000000031010", "dac", new byte[] {(byte) 0xDA, (byte) 0xC1});
    }

    @Test
    public void mchipIssuerKeyShorterThanItsFieldIsHashedWithThePadding() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)));
        java.security.KeyPair ca = generator.generateKeyPair();
        byte[] caFile = ByteArrayUtilities.byteify_nospaces("A000000004" + "05" + "01" + "80" + "01"
                + hex(Arrays.copyOfRange(((RSAPublicKey) ca.getPublic()).getModulus().toByteArray(), 1, 129)) + "03");
        // a 90-byte issuer key in the 92-byte key field, padded with BB, so no remainder
        byte[] body = ByteArrayUtilities.byteify_nospaces("02" + "412345FF" + "1227" + "000001" + "0101" + "5A" + "01" + "C1".repeat(90) + "BBBB");
        Cipher sign = Cipher.getInstance("RSA/ECB/NoPadding");
        sign.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) ca.getPrivate());
        String certificate = hex(sign.doFinal(ByteArrayUtilities.byteify_nospaces("6A" + hex(body) + hex(sha1(body, new byte[] {3})) + "BC")));
        DataStore tlvs = collect(new GenericSecurityDataSource("generic"), "getMchipAsymmetricSecData", "productSets", classified("412345",
                group("bin", "CA_CERTIFICATE", caFile, "ISSUER_CERTIFICATE", ByteArrayUtilities.byteify_nospaces("0000000000000000" + "03" + certificate),
                "ISSUER_KEY", rsaKeyPair(1024).getProtectedKey())), "pan", "4123456789012345", "aid", "A0000000041010", "dac", new byte[] {(byte) 0xDA, (byte) 0xC1});
        assertEquals("908180" + certificate, hexOutput(tlvs, "issuerCertificate"));
    }

    @Test
    public void bureauTransportKeyIsReadFromTheSdsTables() throws Exception {
        GenericSecurityDataSource generic = new GenericSecurityDataSource("generic");
        // Before any SDS rows exist, this lookup must be refused.
        assertRefused(generic, "getBureauTransportKeyFromSDS", "keyName", "BTK", "bureau", "B1", "fetchFromSDS", "Y");
        try (Connection sds = DriverManager.getConnection(System.getProperty("pma.db.url"))) {
            // Links key name BTK and bureau B1 to a stored key whose bytes are KEY_B.
            sds.createStatement().execute("INSERT INTO SDS_ENCRYPTED_KEYS VALUES (1, '01', 'SOFT', 0, 0, 128, 1, '', X'" + KEY_B + "');"
                    + "INSERT INTO SDS_KEY_SECURITY_DATA VALUES (10, 1, 'BTK'); INSERT INTO SDS_SECURITY_DATA_ELEMENTS VALUES (10, 100);"
                    + "INSERT INTO SDS_COMMON_DESTINATIONS VALUES (5, 'B1'); INSERT INTO SDS_DIRECT_BUREAU_DESTINATIONS VALUES (5, 100)");
        }
        // The key name is a comma-separated list. OTHER has no rows, but BTK does, and its key is
        // returned.
        SCIKeyValue key = (SCIKeyValue) output(collect(generic, "getBureauTransportKeyFromSDS", "keyName", "OTHER,BTK",
                "bureau", "B1", "fetchFromSDS", "Y"), "masterKey");
        assertEquals(KEY_B, hex(key.getKeyValue()));
    }

    @Test
    public void dataItemsProfilesAndSelection() throws Exception {
        GenericSecurityDataSource generic = new GenericSecurityDataSource("generic");
        DataStore risk = collect(generic, "getRiskProfileData", "riskProfileSets", classified("1", group("risk", "LIMIT", new byte[] {0x10})),
                "riskProfile", "", "riskParam1Name", "LIMIT", "riskParam2Name", "", "riskParam3Name", "", "riskParam4Name", "",
                "riskParam5Name", "", "riskParam6Name", "", "riskParam7Name", "", "riskParam8Name", "");
        // Only riskParam1 is named, and its bytes come back as stored.
        assertEquals("10", hexOutput(risk, "riskParam1"));
        assertEquals("a", output(collect(generic, "getDataItemAsString", "dataSets", group("items", "ITEM", "a"), "itemName", "ITEM"), "dataItem"));
        // The selector " visa " is expected to match criteria1 VISA despite the spaces and case,
        // choosing paramName1. MC matches nothing and falls back to paramName2.
        assertEquals("N1", output(collect(generic, "selectDataName", "paramName1", "N1", "paramName2", "N2", "selector", " visa ",
                "criteria1", "VISA"), "selectedData"));
        assertEquals("N2", output(collect(generic, "selectDataName", "paramName1", "N1", "paramName2", "N2", "selector", "MC",
                "criteria1", "VISA"), "selectedData"));
    }

    @Test
    public void format1PinBlockBecomesFormat0UnderTheSameKey() throws Exception {
        GenericSecurityDataSource generic = new GenericSecurityDataSource("generic");
        ClassifiedSecurityDataSetGroup sets = classified("PIN", group("PIN", "Transport_Key", desKey(KEY_A)));
        // A format 1 block: 1, length 4, PIN 1234, then 5 as fill.
        String format1 = hex(tdes(KEY_A, "1412345555555555", true));
        String secure = output(collect(generic, "generateSecureData", "dataSets", sets, "encipheredElementName", "PIN",
                "encipheredData", format1, "offset", 0, "length", 8, "clearData", ByteArrayUtilities.byteify_nospaces("0000345678901234"),
                "format", 1), "secureString").toString();
        // The new block is the hex text from after '[' up to the first space in secureString.
        String block = secure.substring(secure.indexOf('[') + 1, secure.indexOf(' '));
        // Format 0 is 041234FFFFFFFFFF XOR 0000345678901234 = 041200A9876FEDCB, still under KEY_A.
        assertEquals("041200A9876FEDCB", hex(tdes(KEY_A, block, false)));
        // Format 2 must be refused.
        assertRefused(generic, "generateSecureData", "dataSets", sets, "encipheredElementName", "PIN", "encipheredData", format1,
                "offset", 0, "length", 8, "clearData", ByteArrayUtilities.byteify_nospaces("0000345678901234"), "format", 2);
    }
}
