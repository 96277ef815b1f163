/*
 * Builds card applets through the host example with each generic build engine and checks the bytes
 * they produce: perso commands, the data block, encrypted area descriptors, tag blocks with
 * diversified keys and padded compounds, and the APS server's answer with its recovery operations.
 * Most tests build from a properties file under example/cards through build and read results back
 * through cardData. Smaller tests cover TLV length encoding, DFC1 padding, the refusal of a build
 * that lacks a mandatory element, and the bill-of-materials hooks.
 */
package com.evvalio.pmaextension.application.generic;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.example.HostExample;
import com.evvalio.pma.application.Application;
import com.evvalio.pma.application.ApplicationImage;
import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pma.application.CardApplet;
import com.evvalio.pma.application.EAD;
import com.evvalio.pma.application.EncryptedObjectDescriptor;
import com.evvalio.pma.application.ImageDataElements;
import com.evvalio.pma.datagathering.BillOfMaterials;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pmaextension.platform.aps.APMRecoveryOp;
import com.evvalio.pmaextension.platform.javaos.PersoCommand;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The generic build engines, run as the host runs them on the example cards, and the rules they rest on. */
public class BuildEnginesTest {

    /**
     * Passes the engine by class name, unlike the APS test, which hands over an engine instance;
     * card is a file name resolved under example/cards.
     */
    static CardApplet build(Class<?> engine, String card) throws Exception {
        return HostExample.build(engine.getName(), "example/cards/" + card);
    }

    /**
     * Looks up a card specific data entry by name and unwraps its value; the caller casts it to
     * the type the engine stored.
     */
    static Object cardData(CardApplet applet, String name) {
        return applet.getCardSpecificData(name).getValue();
    }

    @Test
    public void standardBuilderMakesPersoCommands() throws Exception {
        CardApplet applet = build(StandardBuilder.class, "standard.properties");
        assertEquals("A5A5414243440000", hex(applet.getDataBlock()));
        PersoCommand putKey = (PersoCommand) cardData(applet, "KMCPutKey_DES");
        // key id 81, length 16, the key's place (filled by the packager), 03 and the key check value
        assertEquals("8110" + "00000000000000000000000000000000" + "03" + "8BAF47", hex(putKey.getPersoCommandData()));
        // The key travels as an encrypted object descriptor beside the command, and the engine
        // gives it algorithm id 2.
        assertEquals(2, ((EncryptedObjectDescriptor) putKey.getEncryptedData().get(0)).getAlgId());
        assertEquals("5A0841234567890123455F24032712", hex(((PersoCommand) cardData(applet, "DGI0101")).getPersoCommandData()));
        assertEquals("700F5A084123456789012345534D495448", hex(((PersoCommand) cardData(applet, "Record1")).getPersoCommandData()));
        PersoCommand getData = (PersoCommand) cardData(applet, "GetData");
        // The GET DATA command is identified by its instruction byte, CA, not by its data.
        assertEquals((byte) 0xCA, getData.getPersoCommandInsByte());
        assertEquals("5F24032712", hex(((TLVBlock) cardData(applet, "Issuer TLV")).getTLVBlockBytes()));
    }

    @Test
    public void genericMultosBuilderFillsBlockAndEncryptedAreas() throws Exception {
        CardApplet applet = build(Builder.class, "generic.properties");
        // The data block is 32 bytes: eight set bytes followed by 24 zero bytes.
        assertEquals("0001CAFEDEADBEEF" + "00".repeat(24), hex(applet.getDataBlock()));
        assertEquals("0011223344556677", hex(applet.getCardId()));
        EAD first = (EAD) cardData(applet, "EncryptAreaDescriptor1");
        assertEquals(2, first.getAlgId());
        // The first encrypted area starts at offset 8, right after those eight set bytes.
        assertEquals(8, first.getOffset());
        assertEquals(1, ((EAD) cardData(applet, "EncryptAreaDescriptor2")).getAlgId());
        // The count is stored as a plain number and matches the two descriptors read above.
        assertEquals(2, cardData(applet, "NumberOfEADs"));
    }

    @Test
    public void tlvBuilderMakesTagBlocksWithDerivedKeysAndCompounds() throws Exception {
        CardApplet applet = build(TLVBuilder.class, "tlv.properties");
        assertEquals("0110A00003220000", hex(((TLVBlock) cardData(applet, "9F10")).getTLVBlockBytes()));
        EncryptedObjectDescriptor msaKey = (EncryptedObjectDescriptor) ((TLVBlock) cardData(applet, "DF01")).getEncryptedData().get(0);
        // NSAM keys are diversified: the ISIN repeated to the key length, 3DES-CBC under the master key
        Cipher cbc = Cipher.getInstance("DESede/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities
                .byteify_nospaces("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"), new IvParameterSpec(new byte[8]));
        byte[] expected = oddParity(cbc.doFinal(com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities
                .byteify_nospaces("11223344556677881122334455667788")));
        // The key handed on is compared with the JDK result, so the engine must diversify with the
        // same master key, zero IV and parity rule.
        assertEquals(hex(expected), hex(((SCIKeyValue) msaKey.getEncryptedObject()).getKeyValue()));
        TLVBlock compound = (TLVBlock) cardData(applet, "DFC1");
        byte[] data = compound.getTLVBlockBytes();
        // The compound is padded to a whole number of 8-byte blocks.
        assertEquals(0, data.length % 8);
        // Hex characters 32 to 35 are bytes 16 and 17: a two-byte length of 0x0020, that is 32
        // bytes of value after 16 leading bytes.
        assertEquals("0020", hex(data).substring(32, 36));
        // Byte 50, which is 16 + 2 + 32, lies just past that value, where the padding starts with
        // 80.
        assertEquals("80", hex(data).substring(2 * (16 + 2 + 32), 2 * (16 + 2 + 32) + 2));
        // The second encrypted object sits at offset 18, right after the 16 leading bytes and the
        // two length bytes.
        assertEquals(18, ((EncryptedObjectDescriptor) compound.getEncryptedData().get(1)).getOffset());
    }

    @Test
    public void apsBuilderTakesTheServersAnswer() throws Exception {
        APSBuilder engine = new APSBuilder();
        CardApplet applet = HostExample.build(engine, "example/cards/aps.properties");
        // Reuses the same engine instance, so the first applet's recovery operations must not pick
        // up those of the second card.
        HostExample.build(engine, "example/cards/aps.properties"); // a second card: its own recovery operations only
        // The data block is the server's answer: the bytes of the marker [APM-1] followed by the
        // card's fields in hex.
        assertEquals(hex("[APM-1]".getBytes()) + "4123456789012345" + "D2712101" + hex("SMITH".getBytes()), hex(applet.getDataBlock()));
        assertEquals("JOB-7", cardData(applet, "Application Job OID"));
        APMRecoveryOp load = (APMRecoveryOp) cardData(applet, "recoveryOp1");
        // recoveryOp1 carries the same fields behind its own marker, [LOAD-1].
        assertEquals(hex("[LOAD-1]".getBytes()) + "4123456789012345" + "D2712101" + hex("SMITH".getBytes()), hex(load.getImageData()));
        // recoveryOp0 holds only the last field, without any marker.
        assertEquals("D2712101", hex(((APMRecoveryOp) cardData(applet, "recoveryOp0")).getImageData()));
    }

    @Test
    public void tlvLengthsAndDfc1Padding() throws Exception {
        // A value of 127 bytes fits a one-byte length, 7F.
        assertEquals("DF017F", hex(new TLVBlock(new byte[] {(byte) 0xDF, 0x01}, new byte[127]).getDataInTlvCorrected()).substring(0, 6));
        // 200 bytes needs the long form: 81 followed by C8, which is 200.
        assertEquals("DF0181C8", hex(new TLVBlock(new byte[] {(byte) 0xDF, 0x01}, new byte[200]).getDataInTlvCorrected()).substring(0, 8));
        // 300 bytes needs two length bytes: 82 followed by 012C, which is 300.
        assertEquals("DF0182012C", hex(new TLVBlock(new byte[] {(byte) 0xDF, 0x01}, new byte[300]).getDataInTlvCorrected()).substring(0, 10));
        // Padding appends 80 and then zeros up to the next 8-byte boundary, so 3 bytes become 8.
        assertEquals("0102038000000000", hex(new DFC1Paddable().addPadding(new byte[] {1, 2, 3})));
        // An input already on a boundary still gets a whole block of padding, because 80 is always
        // added: 8 bytes become 16.
        assertEquals(16, new DFC1Paddable().addPadding(new byte[8]).length);
    }

    @Test
    public void missingMandatoryElementStopsTheBuild() throws Exception {
        Vector<ImageDataElements> elements = new Vector<ImageDataElements>();
        elements.add(new ImageDataElements("Counter", "Simple", 0, 2));
        SimpleTransDataStore data = new SimpleTransDataStore();
        data.addElement(new SimpleDataStoreElement("Card ID", "00"));
        try {
            // The image lists one element, Counter, while the data store holds only Card ID, so
            // the build must stop.
            new Builder().buildPopulatedImage(null, new CardApplet(), new ApplicationImage(new byte[2], new byte[4], null, null, elements), data);
            fail("built without its Counter");
        } catch (BuildEngineException expected) {
            // The message names the missing element in square brackets.
            assertTrue(expected.getMessage().contains("[Counter]"));
        }
    }

    @Test
    public void bomHooksKeepPersonalisationData() throws Exception {
        SimpleTransDataStore perso = new SimpleTransDataStore();
        perso.addElement(new SimpleDataStoreElement("PIN Offset", "1234"));
        Application application = new Application("app");
        BillOfMaterials bom = new BillOfMaterials();
        new StandardBuilder().saveIssuerBOMData(null, bom, null, perso, application, null, null, null);
        // The standard builder copies PIN Offset from the personalisation data into the bill of
        // materials.
        assertEquals("1234", bom.getValue(application, "PIN Offset"));
        BillOfMaterials multosBom = new BillOfMaterials();
        new Builder().saveUpdateBOMData(null, multosBom, null, perso, application, null, null, null);
        // Builder's update hook does not copy it.
        assertNull(multosBom.getValue(application, "PIN Offset"));
        try {
            new StandardBuilder().saveManifestUploadBOMData(null, null, null, perso, application, null, null, null);
            fail("no bill of materials accepted");
        } catch (BuildEngineException expected) {
            // the manifest upload needs a bill of materials
        }
    }
}
