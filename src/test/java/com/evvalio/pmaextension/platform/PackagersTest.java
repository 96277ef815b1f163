/*
 * Runs four platform packagers through the example host, the way it runs them on card property
 * files: APS, Mifare TLV, MPCOS and pure magstripe. Each test builds a delivery package with the
 * shared perso helper and checks the operations, images and command bodies in it. Only the Mifare
 * test writes its own card files, into target/mifare-test. The TLV sort and the magstripe
 * bureau-data check are called directly, without the host.
 */
package com.evvalio.pmaextension.platform;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.example.HostExample;
import com.evvalio.pma.delivery.CommandHolder;
import com.evvalio.pma.delivery.DeliveryPackageHolder;
import com.evvalio.pma.delivery.OperationHolder;
import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.pmaextension.platform.TLV.TLVSort;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.stdsds.ejb.destinationsubmit.AddOperation;
import com.evvalio.stdsds.ejb.destinationsubmit.BuildableImageLeaf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The APS, Mifare TLV, MPCOS and pure magstripe packagers, run as the host runs them on the example cards. */
public class PackagersTest {

    /**
     * Builds the host's argument list as "perso", the fully qualified builder class under
     * application.generic, the packager class under platform, then each card file. For example,
     * packager "TLV.MifarePackager" becomes com.evvalio.pmaextension.platform.TLV.MifarePackager.
     */
    static DeliveryPackageHolder perso(String engine, String packager, String... cards) throws Exception {
        String[] args = new String[3 + cards.length];
        args[0] = "perso";
        args[1] = "com.evvalio.pmaextension.application.generic." + engine;
        args[2] = "com.evvalio.pmaextension.platform." + packager;
        System.arraycopy(cards, 0, args, 3, cards.length);
        return HostExample.perso(args);
    }

    @Test
    public void apsLoadCarriesTheImageAndTheRecoveryBodiesInTheirOrder() throws Exception {
        OperationHolder load = perso("APSBuilder", "aps.Packager", "example/cards/aps.properties").getOperations().get(0);
        // Only the first operation is checked. It has operation type 2 and carries the AID, the
        // loader DLL name and "Payment" as its first platform data item.
        assertEquals(2, load.getOperationType());
        assertEquals("A0000000041010", load.aid);
        assertEquals("apsloader.dll", load.dllName);
        assertEquals("Payment", load.getPlatformData().get(0).getValue());
        // The build image holds the "[APM-1]" bytes, then the PAN and the "D2712101" field, then
        // the "SMITH" bytes, compared as hex.
        assertEquals(hex("[APM-1]".getBytes()) + "4123456789012345D2712101" + hex("SMITH".getBytes()),
                hex(load.getBuildImages().get(0).imageleaf));
        // installData is at position 0, loadData at 1
        StringBuilder bodies = new StringBuilder();
        // Each command body is followed by a space, so the expected string also ends with one.
        for (CommandHolder command : load.getCommandOperations()) {
            bodies.append(hex(command.image.imageleaf)).append(' ');
        }
        assertEquals("D2712101 " + hex("[LOAD-1]".getBytes()) + "4123456789012345D2712101" + hex("SMITH".getBytes()) + " ",
                bodies.toString());
    }

    @Test
    public void mifareMergesTheContractsWithSteppedSerialNumbersIntoTheSortedTransportImage() throws Exception {
        // mkdirs does nothing when the directory already exists, so reruns overwrite the same
        // three files.
        File dir = new File("target/mifare-test");
        dir.mkdirs();
        String transport = new String(Files.readAllBytes(new File("example/cards/mifare-transport.properties").toPath()));
        String contract = new String(Files.readAllBytes(new File("example/cards/mifare-contract.properties").toPath()));
        // All three files get the textual name "MIFARE-P", which puts them on one card. The first
        // contract's 01000005 becomes 01000009 and the second contract is renamed Contract2, yet
        // the expected entries end 000005 and 000006, so the numbers checked come from the
        // packager rather than from the files.
        Files.write(new File(dir, "transport.properties").toPath(), transport.replace("MIFARE0001", "MIFARE-P")
                .replace("A-card", "P-card").getBytes());
        Files.write(new File(dir, "contract1.properties").toPath(), contract.replace("MIFARE0001", "MIFARE-P")
                .replace("01000005", "01000009").getBytes());
        Files.write(new File(dir, "contract2.properties").toPath(), contract.replace("MIFARE0001", "MIFARE-P")
                .replace("Contract1", "Contract2").getBytes());
        // The transport file comes first, and the two contract files follow in the order they are
        // passed.
        DeliveryPackageHolder deliveryPackage = perso("StandardBuilder", "TLV.MifarePackager", dir + "/transport.properties",
                dir + "/contract1.properties", dir + "/contract2.properties");
        // The three card files must produce exactly one add operation, whose image holds the
        // transport data with both contracts merged in.
        assertEquals(1, deliveryPackage.addoperations.size());
        AddOperation merged = (AddOperation) deliveryPackage.addoperations.get(0);
        // a sold P-card with its purse and application active: base serial 4; contracts numbered in their serial order;
        // the application sequence number in 5F40 goes up by the number of contracts
        assertEquals("5F100002AABB" + "5F40000401000004"
                + "5F50000E0001010100000000000001000005" + "5F50000E0001010100000000000001000006",
                hex(((BuildableImageLeaf) merged.image).image));
    }

    @Test
    public void tlvSortOrdersByTagAndKeepsTheOrderOfEqualTags() {
        // The entries use 2-byte tags and 2-byte lengths. DF01/0A, 5F10/AABB, DF01/0B and 0001
        // with no value sort to 0001, 5F10, DF01/0A, DF01/0B: the two DF01 entries stay in their
        // input order.
        byte[] image = ByteArrayUtilities.byteify_nospaces("DF0100010A" + "5F100002AABB" + "DF0100010B" + "00010000");
        assertEquals("00010000" + "5F100002AABB" + "DF0100010A" + "DF0100010B", hex(TLVSort.sortImage(image)));
    }

    @Test
    public void mpcosAndMagstripeAddNothingAndMagstripeChecksItsBureauStores() throws Exception {
        // Both packagers return a package with no operations for the same JavaCard example card.
        assertTrue(perso("StandardBuilder", "MPCOS.Packager", "example/cards/javacard.properties").getOperations().isEmpty());
        assertTrue(perso("StandardBuilder", "puremagstripe.Packager", "example/cards/javacard.properties").getOperations().isEmpty());
        try {
            // A null card data store must raise a PackagerException whose message names the card
            // data store; returning normally reaches fail.
            new com.evvalio.pmaextension.platform.puremagstripe.Packager().saveBureauPSData(null, new SimpleTransDataStore(), null);
            fail("bureau data saved to no card store");
        } catch (PackagerException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("card data store"));
        }
    }
}
