/*
 * Runs each EMV build engine through HostExample on an example card from example/cards, or on a
 * changed copy from variant. It checks the perso commands, encrypted object descriptors, PDI and
 * Multos data block that the engine produces. Expected key and cipher values are computed again
 * with the DataSourceRunner helpers (tdes, oddParity, hex) and with JCE ciphers, so the assertions
 * do not depend on stored ciphertexts. Other tests check EMVBuilderHelper signatures by recovering
 * them with the issuer public key, TLVRecord length encoding, and the failure when a data list is
 * absent.
 */
package com.evvalio.pmaextension.application.emv;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.desKey;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.rsaKeyPair;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.tdes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.example.HostExample;
import com.evvalio.pma.application.BuildEngineBase;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pmaextension.application.emv.ng.MChipBuilderNg;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.pmaextension.utility.EncryptedDataDescriptor;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The EMV build engines, run as the host runs them on the example cards, and the rules they rest on. */
public class EmvBuildersTest {

    /**
     * 32 hex digits, a 16-byte key, the key from which the expected derived keys are computed.
     */
    static final String KEY_A = "0123456789ABCDEFFEDCBA9876543210";
    /** The option A ICC key of KEY_A for PAN 4123456789012345, PSN 01. */
    static final String CARD_KEY = "0275CDC8570E3BDFF231619285D3649D";

    static CardApplet build(Class<?> engine, String card) throws Exception {
        // The engine is named by class name, and the card is a file under example/cards.
        return HostExample.build(engine.getName(), "example/cards/" + card);
    }

    /** A copy of an example card, in target/cards, with one line replaced and lines added. */
    public static String variant(String card, String from, String to, String... added) throws Exception {
        // Every match of from is replaced. The added lines follow the file's text joined by line
        // breaks, so they start on a new line only if the card file ends with one.
        Path file = Files.createDirectories(Paths.get("target/cards")).resolve(card);
        Files.write(file, (new String(Files.readAllBytes(Paths.get("example/cards/" + card))).replace(from, to)
                + String.join("\n", added) + "\n").getBytes());
        return file.toString();
    }

    static PersoCommand command(CardApplet applet, String name) {
        // Expects the named card-specific data to hold a PersoCommand.
        return (PersoCommand) applet.getCardSpecificData(name).getValue();
    }

    static String pdi(CardApplet applet) {
        // Hex of the byte array the engine stores as application data PDI.
        return hex((byte[]) applet.getApplicationSpecificData("PDI").getValue());
    }

    @Test
    public void mchip4PassesDerivedKeysRsaPartsAndPinAsEncryptedObjects() throws Exception {
        CardApplet applet = build(MChip4Builder.class, "mchip4.properties");
        // The first encrypted object, at offset 3, must equal KEY_A applied with tdes to the two
        // 8-byte blocks, with odd parity set. The second object is at offset 19, 16 bytes past the
        // first.
        PersoCommand keys = command(applet, "Data Group 8000");
        assertEquals(0x60, keys.getP1Byte());
        EncryptedObjectDescriptor acKey = (EncryptedObjectDescriptor) keys.getEncryptedData().get(0);
        assertEquals(3, acKey.getOffset());
        assertEquals(hex(oddParity(tdes(KEY_A, "2345678901234501" + "DCBA9876FEDCBAFE", true))),
                hex(((SCIKeyValue) acKey.getEncryptedObject()).getKeyValue()));
        assertEquals(19, ((EncryptedObjectDescriptor) keys.getEncryptedData().get(1)).getOffset());
        // DGI 8201's object has algorithm id 9 and DGI 8010's has PIN type 1. The same card built
        // with MChip4aBuilder gives PIN type 3.
        assertEquals(9, ((EncryptedObjectDescriptor) command(applet, "Data Group 8201").getEncryptedData().get(0)).getAlgId());
        assertEquals(1, ((EncryptedDataDescriptor) command(applet, "Data Group 8010").getEncryptedData().get(0)).getPinType());
        // all DGIs in order, then the encrypted ones each with 11
        assertEquals("000D00000A" + "01018000820180109102" + "0000" + "0009" + "800011" + "820111" + "801011" + "0000000001" + "00", pdi(applet));
        assertEquals(3, ((EncryptedDataDescriptor) command(build(MChip4aBuilder.class, "mchip4.properties"), "Data Group 8010")
                .getEncryptedData().get(0)).getPinType());
    }

    @Test
    public void extendedCardholderNameIsWrittenAsText() throws Exception {
        // The name has 20 characters, so the expected ending is the tag, the length 0x14 (20) and
        // the name bytes as hex.
        String name = hex("SMITH/JOHN ALEXANDER".getBytes());
        // The tag is added to the DGI's tag list after an existing entry, and a data line supplies
        // the value. Both MChip4Builder and MChipBuilderNg must end DGI 0101 with it.
        CardApplet mchip = HostExample.build(MChip4Builder.class.getName(), variant("mchip4.properties", "Sequence Number,",
                "Sequence Number,tag.emv.Cardholder Name - Extended,", "data.99=emv.Cardholder Name - Extended=SMITH/JOHN ALEXANDER"));
        assertTrue(hex(command(mchip, "Data Group 0101").getPersoCommandData()).endsWith("9F0B14" + name));
        CardApplet ng = HostExample.build(MChipBuilderNg.class.getName(), variant("ng.properties", "Expiration Date,",
                "Expiration Date,tag.emv.Cardholder Name - Extended,", "data.99=emv.Cardholder Name - Extended=SMITH/JOHN ALEXANDER"));
        assertTrue(hex(command(ng, "Data Group 0101").getPersoCommandData()).endsWith("9F0B14" + name));
    }

    @Test
    public void vsdcBuildersSplitCertificatesAndPadThePinDgi() throws Exception {
        CardApplet vsdc25 = build(VSDCBuilder25.class, "vsdc25.properties");
        // Checks the start of the two commands holding the certificate parts, with P2 7 on the
        // second. The PDI must list 9000 directly before 9010.
        assertEquals("9000FA000102", hex(command(vsdc25, "Data Group 9000").getPersoCommandData()).substring(0, 12));
        PersoCommand second = command(vsdc25, "Data Group 9010");
        assertEquals("901032FAFBFC", hex(second.getPersoCommandData()).substring(0, 12));
        assertEquals(7, second.getP2Byte());
        assertTrue(pdi(vsdc25).contains("90009010"));
        // The first 14 bytes of VSDCBuilder's DGI 1101 end in 80 at hex positions 26 to 28.
        assertEquals("110110" + "0000000000000000" + "0303" + "80", hex(command(build(VSDCBuilder.class, "vsdc.properties"),
                "Data Group 1101").getPersoCommandData()).substring(0, 28));
        CardApplet padded = build(VSDCBuilderWith08Padding.class, "vsdc.properties");
        // At that same position the 08-padding builder writes 08, and it stores no PDI.
        assertEquals("08", hex(command(padded, "Data Group 1101").getPersoCommandData()).substring(26, 28));
        assertNull(padded.getApplicationSpecificData("PDI"));
    }

    @Test
    public void gpBuildersListPreEncryptedDgisInThePdi() throws Exception {
        CardApplet applet = build(GPBuilderVSDC.class, "gp.properties");
        // DGI 8000 is carried as given and not flagged as encrypted, yet the PDI below still lists
        // 8000 in its encrypted group.
        assertEquals("80001011111111111111111111111111111111", hex(command(applet, "Data Group 8000").getPersoCommandData()));
        assertFalse(command(applet, "Data Group 8000").isEncrypted());
        assertEquals("000D00000A" + "01010201020202038000" + "0000" + "0003" + "800011" + "0000000001" + "00", pdi(applet));
        assertEquals("020183938180", hex(command(build(GPBuilderMChip.class, "gp.properties"), "Data Group 0201").getPersoCommandData()).substring(0, 12));
    }

    @Test
    public void ngBuildersNameTheDgisToEncipherPerKey() throws Exception {
        CardApplet applet = build(MChipBuilderNg.class, "ng.properties");
        // The DEK application data names DGI 8000, the mode and the key label in one
        // comma-separated string.
        assertEquals("8000ECB,KEK-0001", applet.getApplicationSpecificData("DEK").getValue());
        assertEquals("0009000006" + "010102028000" + "0000" + "0003" + "800011" + "0000000001" + "00", pdi(applet));
        assertEquals("0202187016571341", hex(command(applet, "Data Group 0202").getPersoCommandData()).substring(0, 16));
    }

    @Test
    public void multosEmvBuilderChecksumsAndEnciphersItsAreas() throws Exception {
        CardApplet applet = build(MultosEMVBuilder.class, "multos-emv.properties");
        byte[] block = applet.getDataBlock();
        // Bytes 0 to 17 are the fixed start of the area. Bytes 22 to 25 must be the first 4 bytes
        // of the SHA-1 of bytes 0 to 21.
        assertEquals("5A08412345678901234570065F2403271231", hex(Arrays.copyOf(block, 18)));
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOf(block, 22));
        assertEquals(hex(Arrays.copyOf(sha1, 4)), hex(Arrays.copyOfRange(block, 22, 26)));
        // The 24-byte key and an all-zero IV decipher bytes 32 to 63 in CBC mode.
        Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
        cbc.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteArrayUtilities.byteify_nospaces(
                "00112233445566778899AABBCCDDEEFF0011223344556677"), "DESede"), new IvParameterSpec(new byte[8]));
        // the derived ICC key is placed in clear in the area, which is then enciphered (CBC) under the EAD key
        assertEquals(CARD_KEY, hex(Arrays.copyOf(cbc.doFinal(Arrays.copyOfRange(block, 32, 64)), 16)));
        // the second area holds no key: its clear data enciphered under the EAD Key1 (single DES, one block)
        assertEquals(hex(tdes("1111111111111111".repeat(2), "A5A5A5A5A5A5A5A5", true)), hex(Arrays.copyOfRange(block, 64, 72)));
    }

    @Test
    public void oneEngineBuildsTheSameDgiListForEachCard() throws Exception {
        // Each engine instance builds its card twice. The second PDI must equal the first, so
        // nothing kept from one build may change the next.
        Object[][] engines = {{new MChip4Builder(), "mchip4.properties"}, {new VSDCBuilder(), "vsdc.properties"},
            {new VSDCBuilder25(), "vsdc25.properties"}, {new GPBuilderVSDC(), "gp.properties"}};
        for (Object[] engine : engines) {
            String first = pdi(HostExample.build((BuildEngineBase) engine[0], "example/cards/" + engine[1]));
            assertEquals(engine[1].toString(), first, pdi(HostExample.build((BuildEngineBase) engine[0], "example/cards/" + engine[1])));
        }
    }

    @Test
    public void multosEmvBuilderBindsEncryptedDataIntoTheAreaThatHoldsIt() throws Exception {
        String secret = "0102030405000000"; // a 5-byte item, enciphered as one DES block
        // element.9 now binds the 5-byte item Secret at offset 64. The data lines give its
        // enciphered value under the 2222 key, that key, and a clear value.
        String card = variant("multos-emv.properties", "element.9=A5A5A5A5A5A5A5A5|Static|64|8", "element.9=Secret|Encrypted Data|64|5",
                "data.10=Encrypted Data: Secret=hex:" + hex(tdes("2222222222222222".repeat(2), secret, true)),
                "data.11=Secret=des:2222222222222222", "data.12=Clear Data: Secret=hex:0000000000000000");
        byte[] block = HostExample.build(MultosEMVBuilder.class.getName(), card).getDataBlock();
        // the item is placed in clear at the start of the second area, which is then enciphered under the EAD Key1
        assertEquals(hex(tdes("1111111111111111".repeat(2), secret, true)), hex(Arrays.copyOfRange(block, 64, 72)));
    }

    @Test
    public void signaturesRecoverToTheSignedData() throws Exception {
        // A 1024-bit key, so each recovered block is 128 bytes.
        SCIKeyPair issuer = rsaKeyPair(1024);
        SimpleTransDataStore data = new SimpleTransDataStore();
        String[][] values = {{"emv.Application Primary Account Number", "4123456789012345"}, {"emv.Application Expiration Date", "2712"},
            {"emv.Issuer Country Code", "0826"},
            {"emv.SDA Data List", ",tag.emv.Application Primary Account Number,tag.emv.Application Expiration Date,tag.emv.Issuer Country Code,"},
            {"emv.DDA Data List", ",emv.DDA Certificate Format,emv.DDA PAN,emv.DDA Certificate Expiration Date,emv.DDA Certificate Serial Number,"
                + "emv.DDA Hash Algorithm,emv.DDA Public Key Algorithm,emv.DDA Public Key Length,emv.DDA Public Key Exponent Length,"
                + "emv.DDA Public Key Modulus,emv.ICC Public Key Exponent,"}};
        for (String[] value : values) {
            data.addElement(new SimpleDataStoreElement(value[0], value[1]));
        }
        String[][] bytes = {{"emv.DDA Certificate Format", "04"}, {"emv.DDA PAN", "4123456789012345FFFF"}, {"emv.DDA Certificate Expiration Date", "1227"},
            {"emv.DDA Certificate Serial Number", "000001"}, {"emv.DDA Hash Algorithm", "01"}, {"emv.DDA Public Key Algorithm", "01"},
            {"emv.DDA Public Key Length", "04"}, {"emv.DDA Public Key Exponent Length", "01"}, {"emv.DDA Public Key Modulus", "C1C2C3C4"},
            {"emv.ICC Public Key Exponent", "03"}, {"emv.SDA Header", "6B0301DAC1" + "BB".repeat(102)},
            {"emv.PIN Certificate Serial Number", "000002"}, {"emv.PIN Public Key Length", "02"}, {"emv.PIN Public Key Exponent Length", "01"},
            {"emv.PIN Public Key Modulus", "D1D2"}, {"emv.PIN Public Key Exponent", "03"}};
        for (String[] value : bytes) {
            data.addElement(new SimpleDataStoreElement(value[0], ByteArrayUtilities.byteify_nospaces(value[1])));
        }
        data.addElement(new SimpleDataStoreElement("emv.Issuers Private Key", issuer.getProtectedKey()));
        EMVBuilderHelper helper = new EMVBuilderHelper(data);
        Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
        // With no padding, encrypting under the public key recovers the data the helper signed
        // with the private key.
        rsa.init(Cipher.ENCRYPT_MODE, AffinaSCI.rsaPublicKey(issuer.getAuthenticKey()));

        byte[] sda = helper.createSDASignature();
        assertEquals("938180", hex(Arrays.copyOf(sda, 3)));
        // The SDA value starts with 3 bytes and then the signature.
        byte[] signed = rsa.doFinal(Arrays.copyOfRange(sda, 3, sda.length));
        // The three SDA Data List items in list order, each with its tag and length, form the data
        // the hash covers.
        byte[] staticData = ByteArrayUtilities.byteify_nospaces("5A084123456789012345" + "5F2403271231" + "5F28020826");
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // Bytes 1 to 106 are the 106 header bytes after the first. The hash of those bytes and the
        // static data must sit at bytes 107 to 126, the 20 bytes of a SHA-1, with one byte
        // following in the 128-byte block.
        sha1.update(Arrays.copyOfRange(signed, 1, 107));
        assertArrayEquals(sha1.digest(staticData), Arrays.copyOfRange(signed, 107, 127));
        assertEquals("6A0301DAC1BB", hex(Arrays.copyOf(signed, 6)));

        byte[] dda = helper.createDDACertificate();
        assertEquals("9F468180", hex(Arrays.copyOf(dda, 4)));
        // The recovered DDA certificate begins with the DDA items in DDA Data List order, from
        // format to modulus, followed by a BB byte.
        assertEquals("6A044123456789012345FFFF12270000010101" + "0401" + "C1C2C3C4BB", hex(Arrays.copyOf(rsa.doFinal(Arrays.copyOfRange(dda, 4, dda.length)), 26)));
        byte[] pin = helper.createPINCertificate();
        assertEquals("9F2D8180", hex(Arrays.copyOf(pin, 4)));
        // The PIN certificate reuses the DDA format, PAN, date and algorithms, with the PIN serial
        // number, key lengths and modulus.
        assertEquals("6A044123456789012345FFFF12270000020101" + "0201" + "D1D2BB", hex(Arrays.copyOf(rsa.doFinal(Arrays.copyOfRange(pin, 4, pin.length)), 24)));
    }

    @Test
    public void recordLengthsAndAMissingDataList() throws Exception {
        TLVRecord record = new TLVRecord();
        record.setRecord(new byte[127]);
        // Lengths up to 127 take one byte: 127 is 7F.
        assertEquals("707F", hex(record.getRecord()).substring(0, 4));
        record.setRecord(new byte[200]);
        // Above 127 the length is 81 followed by one byte: 200 is 81 C8.
        assertEquals("7081C8", hex(record.getRecord()).substring(0, 6));
        SimpleTransDataStore data = new SimpleTransDataStore();
        // The store holds only DEK, so the builder finds no data list for Data Group 0101, the one
        // image element listed.
        data.addElement(new SimpleDataStoreElement("DEK", "K"));
        try {
            new com.evvalio.pmaextension.application.emv.ng.VsdcBuilderNg().buildPopulatedImage(null, new CardApplet(),
                    new com.evvalio.pma.application.ApplicationImage(null, null, null, null, new java.util.Vector<>(java.util.List.of(
                            new com.evvalio.pma.application.ImageDataElements("Data Group 0101", "DataGroup", 1)))), data);
            fail("built without its data list");
        } catch (BuildEngineException expected) {
            // The exception message must name the data list it looked for.
            assertTrue(expected.getMessage().contains("Data Group 0101 Data List"));
        }
    }
}
