/*
 * Runs the JavaCard packagers (Standard, VOP 2.1 and its palmera variant, the NG packager and G&D)
 * through the example host and checks the operations they produce. The checks cover command order,
 * install parameters and the static card keys derived from the CIN. The last two tests call a
 * Standard packager directly with hand-built data stores. Those tests check how it saves bureau
 * data and how it fails when the CIN or a master key is missing.
 */
package com.evvalio.pmaextension.platform.javaos;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.desKey;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.oddParity;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.tdes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.example.HostExample;
import com.evvalio.pmaextension.application.emv.EmvBuildersTest;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.datastorage.DataStoreElement;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import org.junit.Test;

/** The JavaCard packagers, run in the host's order (start, add, finish) on applets built from the example cards. */
public class JavaCardPackagersTest {

    /**
     * Builds the host's argument list as "perso", the builder class as given, the packager under
     * platform.javaos and the card file under example/cards, followed by options such as "--delete
     * AID" or "--reperso".
     */
    static DeliveryPackageHolder perso(String engine, String packager, String card, String... options) throws Exception {
        String[] args = new String[4 + options.length];
        args[0] = "perso";
        args[1] = engine;
        args[2] = "com.evvalio.pmaextension.platform.javaos." + packager;
        args[3] = "example/cards/" + card;
        System.arraycopy(options, 0, args, 4, options.length);
        return HostExample.perso(args);
    }

    /**
     * Returns the value of the first platform data element with this name, or null when there is
     * none. A missing item therefore shows up in an assertEquals as null rather than as an
     * exception.
     */
    static Object platformData(OperationHolder operation, String name) {
        for (DataStoreElement element : operation.getPlatformData()) {
            if (element.getName().equals(name)) {
                return element.getValue();
            }
        }
        return null;
    }

    /**
     * Throws ClassCastException when the value is not an SCIKeyValue, which includes null from
     * platformData.
     */
    static String keyValue(Object key) {
        return hex(((SCIKeyValue) key).getKeyValue());
    }

    /** The static card key: the 16 diversification bytes enciphered (3DES ECB) under the master key, with odd parity. */
    static String derived(String masterKey, String cin6, int keyNumber) throws Exception {
        // The key number is written as two hex digits by prefixing "0", so it only holds for
        // numbers 0 to 9. For cin6 445566778899 and key 1, the 16 bytes are 445566778899F001
        // followed by 4455667788990F01.
        String n = "0" + keyNumber;
        return hex(oddParity(tdes(masterKey, cin6 + "F0" + n + cin6 + "0F" + n, true)));
    }

    @Test
    public void standardPackagerOrdersCommandsAndDerivesStaticKeysFromTheCin() throws Exception {
        DeliveryPackageHolder deliveryPackage = perso("com.evvalio.pmaextension.application.generic.StandardBuilder",
                "Standard.Packager", "javacard.properties");
        // the card's TLV element, placed before the PUT DATA, is no command
        OperationHolder install = deliveryPackage.getOperations().get(0);
        // Install reference control parameter 12 is expected from the Standard packager; VOP 2.1
        // gives 14 further down.
        assertEquals(12, platformData(install, "InstallRefControlParam"));
        StringBuilder commands = new StringBuilder();
        for (CommandHolder command : install.getCommandOperations()) {
            commands.append(command.commandId).append(' ');
        }
        // Command ids in the order the packager placed them, each followed by a space.
        assertEquals("8 7 15 16 0 ", commands.toString());
        // the last 12 hex digits of AuthentIC.CIN 00112233445566778899
        assertEquals(derived("0123456789ABCDEFFEDCBA9876543210", "445566778899", 1), keyValue(platformData(install, "JavaCardStaticAuthKey")));
        // The MAC key is derived under the second master key with key number 2. The key-encryption
        // key comes from that same master key with number 3, but it goes into the fulfillment data
        // as GP.CDKKEK rather than into the operation.
        assertEquals(derived("00112233445566778899AABBCCDDEEFF", "445566778899", 2), keyValue(platformData(install, "JavaCardStaticMacKey")));
        assertEquals(derived("00112233445566778899AABBCCDDEEFF", "445566778899", 3),
                keyValue(deliveryPackage.getFulfillmentData().getElement("GP.CDKKEK").getValue()));

        // The "--delete" option turns the first operation into operation type 1.
        OperationHolder delete = perso("com.evvalio.pmaextension.application.generic.StandardBuilder", "Standard.Packager",
                "javacard.properties", "--delete", "A0000000031010").getOperations().get(0);
        assertEquals(1, delete.getOperationType());
        // With "--reperso", the first operation is named after the applet with a "#0" suffix, and
        // the second operation carries a REPERSO platform data item.
        DeliveryPackageHolder reperso = perso("com.evvalio.pmaextension.application.generic.StandardBuilder", "Standard.Packager",
                "javacard.properties", "--reperso");
        assertEquals("PaymentApplet#0", reperso.getOperations().get(0).operationId);
        assertEquals("REPERSO", platformData(reperso.getOperations().get(1), "REPERSO"));
    }

    @Test
    public void vopPackagersLoadAndInstallInOneOperationAndDeleteInTwo() throws Exception {
        String engine = "com.evvalio.pmaextension.application.generic.StandardBuilder";
        // Here a single operation holds both the load image and the install parameters.
        OperationHolder load = perso(engine, "VOP_2_1.Packager", "vop.properties").getOperations().get(0);
        assertEquals("C0DE00010203", hex(load.getBuildImages().get(0).imageleaf));
        assertEquals(14, platformData(load, "InstallRefControlParam"));
        // VOP 2.1 takes the first 6 bytes of the CIN
        assertEquals(derived("0123456789ABCDEFFEDCBA9876543210", "001122334455", 1), keyValue(platformData(load, "JavaCardStaticAuthKey")));
        // Deleting produces two operations: first the applet AID as given, then the 6-byte AID
        // A00000000310.
        DeliveryPackageHolder delete = perso(engine, "VOP_2_1.Packager", "vop.properties", "--delete", "A0000000031010");
        assertEquals("A0000000031010", delete.getOperations().get(0).aid);
        assertEquals("A00000000310", delete.getOperations().get(1).aid);
        // The palmera variant yields the fixed key value and the InstallLoadEndDataField that the
        // next two assertions expect. It does not yield a key derived from the CIN.
        OperationHolder palmera = perso(engine, "VOP_2_1.Packager_palmera_protect", "vop.properties").getOperations().get(0);
        assertEquals("11111111111111112222222222222222", keyValue(platformData(palmera, "JavaCardStaticAuthKey")));
        assertEquals("EF00", platformData(palmera, "InstallLoadEndDataField"));
    }

    @Test
    public void ngPackagerSendsStoreDataAndTheDgisToEncipher() throws Exception {
        OperationHolder install = perso("com.evvalio.pmaextension.application.emv.ng.MChipBuilderNg", "PackagerNg", "ng.properties")
                .getOperations().get(0);
        // The DEK item joins "8000ECB" and the key name with a comma, and the install operation
        // holds three commands, the third of which carries the enciphered data.
        assertEquals("8000ECB,KEK-0001", platformData(install, "DEK"));
        assertEquals(3, install.getCommandOperations().size());
        assertEquals("80001000112233445566778899AABBCCDDEEFF", hex(install.getCommandOperations().get(2).image.imageleaf));
    }

    @Test
    public void gAndDPackagerInstallsWithPersoCommands() throws Exception {
        OperationHolder install = perso("com.evvalio.pmaextension.application.generic.StandardBuilder", "g_and_d.Packager",
                "javacard.properties").getOperations().get(0);
        // The first command uses instruction D8. Its image holds one fragment placeholder, key
        // part 0 at offset 2, in place of clear key bytes.
        CommandHolder putKey = install.getCommandOperations().get(0);
        assertEquals((byte) 0xD8, putKey.instruction);
        assertEquals("[key part 0 at 2]", putKey.image.getFragmentSets().get(0).getFragments().toString());
        assertEquals(5, install.getCommandOperations().size());

        // an MChip card, whose PIN DGI is sent as an encrypted PIN
        String card = EmvBuildersTest.variant("mchip4.properties", "", "", "textualName=MC0001", "pan=4123456789012345",
                "aid=A0000000041010", "appletIdentifier=MChip", "data.20=AidLoadFile=A00000000410", "data.21=AidWithinLoadFile=A0000000041010",
                "data.22=AuthentIC.CIN=hex:00112233445566778899", "data.23=VOPMKauthKey=des:0123456789ABCDEFFEDCBA9876543210",
                "data.24=VOPMKMACKey=des:00112233445566778899AABBCCDDEEFF");
        // The MChip card file is built from mchip4.properties with the extra data items listed
        // above, which supply the CIN and both master keys the packager needs. The command checked
        // is the fourth one.
        CommandHolder pin = HostExample.perso(new String[] {"perso", "com.evvalio.pmaextension.application.emv.MChip4Builder",
                "com.evvalio.pmaextension.platform.javaos.g_and_d.Packager", card}).getOperations().get(0).getCommandOperations().get(3);
        assertEquals("8010 17", hex(pin.image.imageleaf).substring(0, 4) + " " + pin.commandId);
    }

    @Test
    public void bureauDataIsSavedOnTheCardAndMissingItemsAreRefused() throws Exception {
        // The bureau store starts with only the key set version and no GP.IIN, so the first save
        // must throw before anything is written.
        SimpleTransDataStore bureau = new SimpleTransDataStore();
        bureau.addElement(new SimpleDataStoreElement("GP.CMKKeySetVersion", 1));
        SimpleTransDataStore card = new SimpleTransDataStore();
        try {
            new com.evvalio.pmaextension.platform.javaos.Standard.Packager().saveBureauPSData(null, bureau, card);
            fail("bureau data without GP.IIN accepted");
        } catch (PackagerException expected) {
            // GP.IIN is mandatory
        }
        // Once GP.IIN is present, the save goes through and both byte arrays are found in the card
        // store under the same names.
        bureau.addElement(new SimpleDataStoreElement("GP.IIN", new byte[] {1, 2}));
        bureau.addElement(new SimpleDataStoreElement("GP.CPLCROM", new byte[] {3}));
        new com.evvalio.pmaextension.platform.javaos.Standard.Packager().saveBureauPSData(null, bureau, card);
        assertEquals("0102", hex((byte[]) card.getElement("GP.IIN").getValue()));
        assertEquals("03", hex((byte[]) card.getElement("GP.CPLCROM").getValue()));
    }

    @Test
    public void theCinMayComeAsCinAndAMissingCinOrMasterKeyStopsThePackage() throws Exception {
        // The data store holds the auth master key and the two names the packager reads, but no
        // CIN and no MAC master key, so each delete below fails on the first item it lacks.
        SimpleTransDataStore data = new SimpleTransDataStore();
        data.addElement(new SimpleDataStoreElement("VOPMKauthKey", desKey("0123456789ABCDEFFEDCBA9876543210")));
        data.addElement(new SimpleDataStoreElement("SecurityDomainAID", "A000000003000000"));
        data.addElement(new SimpleDataStoreElement("BusinessApplication", "Payment"));
        com.evvalio.pmaextension.platform.javaos.Standard.Packager packager = new com.evvalio.pmaextension.platform.javaos.Standard.Packager();
        DeliveryPackageHolder deliveryPackage = new DeliveryPackageHolder("card", "DEFAULT");
        // Starting the package without a CIN is accepted; the failure only comes at the delete
        // command.
        packager.startDeliveryPackage(null, deliveryPackage, data);
        try {
            packager.addDeleteAppletCommand(null, deliveryPackage, "A0000000031010", "applet", data);
            fail("deleted without a CIN");
        } catch (PackagerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("AuthenticCIN"));
        }
        // as CINDataSource's generateCIN names it
        data.addElement(new SimpleDataStoreElement("cin", new byte[] {0, 0, 0, 0, 0, 1}));
        // startDeliveryPackage runs again after "cin" is added, because that call is where
        // AuthentIC.CIN gets set from it, as the next assertion shows. The delete then gets past
        // the CIN and fails on VOPMKMACKey.
        packager.startDeliveryPackage(null, deliveryPackage, data);
        assertEquals("000000000001", hex((byte[]) data.getElement("AuthentIC.CIN").getValue()));
        try {
            packager.addDeleteAppletCommand(null, deliveryPackage, "A0000000031010", "applet", data);
            fail("deleted without the MAC master key");
        } catch (PackagerException expected) {
            assertTrue(expected.getMessage().contains("VOPMKMACKey"));
        }
    }
}
