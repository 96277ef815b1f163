/*
 * Integration tests over a database that importExampleBureaus fills once from the example config
 * folder before any test runs. Each test feeds the import changed copies of the BUREAU1 file,
 * written to target/config-test by variant, and then reads the stored bureau back through
 * BureauWithManagementPreference.locate. The export test empties the three bureau tables and
 * refills them only from what it exported, so any test that runs after it sees just those bureaus.
 * The last test builds config beans in memory and needs no database.
 */
package com.evvalio.affinaconfig.pmaextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.pmaextension.configbeans.EMVBinDataBean;
import com.evvalio.pmaextension.configbeans.EMVBinDataRegistryBean;
import com.evvalio.pmaextension.ruleengine.ExtensionsRuleEngineHelper;
import com.evvalio.sdsextension.configbeans.BureauStockReferenceBean;
import com.evvalio.sdsextension.configbeans.BureauWithManagementPreferenceBean;
import com.evvalio.sdsextension.creationdestination.BureauWithManagementPreference;
import com.evvalio.sdsextension.creationdestination.NoPreferedStockReferenceAvailableException;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;

import java.io.File;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.StringHolder;

/** The config tools on the example bureaus, the SDS creation destination they set up, and the config bean merge. */
public class ConfigToolsTest {

    /**
     * Shared output folder for the variant files and the export; variant creates it on first use.
     */
    static final File DIR = new File("target/config-test");

    /** ExtensionsImport.main without its System.exit: the file or folder is named by pma.config.import. */
    static int importConfig(String source) {
        // The import finds its source only through this system property, so it must be set before
        // the import runs. It stays set after the call, and the next call overwrites it.
        System.setProperty("pma.config.import", source);
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // A new rule engine, with the registry and rules set up again, is used for each import.
        // The tests expect 0 when the source is applied and 1 when it is refused.
        RuleEngine ruleEngine = new RuleEngine();
        PMAExtensionsConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());
        ExtensionsRuleEngineHelper.addRules(ruleEngine);
        return new ExtensionsImport(uow, ruleEngine).importWithConfigRules();
    }

    static File variant(String name, String from, String to) throws Exception {
        // String.replace changes every match. BUREAU1 becomes the file name first, so each copy is
        // a separate bureau id, and from/to then act on the renamed text. For example,
        // variant("CMD", "<Command>1", "<Command>7") gives bureau CMD with command 7. The file has
        // no extension, and a second call with the same name overwrites it.
        DIR.mkdirs();
        File file = new File(DIR, name);
        Files.write(file.toPath(), new String(Files.readAllBytes(new File("example/config/bureau-BUREAU1.xml").toPath()))
                .replace("BUREAU1", name).replace(from, to).getBytes());
        return file;
    }

    @BeforeClass
    public static void importExampleBureaus() {
        // Every test depends on BUREAU1 and BUREAU2 in scope DEFAULT from this import.
        assertEquals(0, importConfig("example/config"));
    }

    @Test
    public void importRefusesDuplicatesUnknownCommandsAndUnknownScopes() throws Exception {
        // In order: an unchanged BUREAU1 that is already stored, a copy whose command is 7, and a
        // copy whose scope is NOSUCH. Each import is refused with 1.
        assertEquals(1, importConfig("example/config/bureau-BUREAU1.xml"));
        assertEquals(1, importConfig(variant("CMD", "<Command>1", "<Command>7").getPath()));
        assertEquals(1, importConfig(variant("NOSCOPE", "DEFAULT", "NOSUCH").getPath()));
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // A refused file leaves nothing behind. BUREAU1 still has its two component specs, so the
        // refused duplicate did not change it.
        assertEquals(null, BureauWithManagementPreference.locate(uow, "CMD", "DEFAULT"));
        assertEquals(2, BureauWithManagementPreference.locate(uow, "BUREAU1", "DEFAULT").getComponentSpecs().size());
    }

    @Test
    public void emergencyEditReplacesTheStockOfABureauThatKeepsItsNotes() throws Exception {
        // EDIT is first imported with command 1 and an added Notes element after its Name.
        assertEquals(0, importConfig(variant("EDIT", "<Name>Bureau one</Name>", "<Name>Bureau one</Name><Notes>first</Notes>").getPath()));
        assertEquals("first", BureauWithManagementPreference.locate(SessionManagerNonTx.getUnitOfWork(), "EDIT", "DEFAULT")
                .constructConfigBean().getHeader().getNotes());
        // variant starts from the template again, so this edit file has command 2 and no Notes
        // element.
        File edit = variant("EDIT", "<Command>1", "<Command>2");
        // (?s) lets .*? run across lines, and the lazy match ends at the first closing tag, so
        // only the B1-VISA-PLAIN stock block and the CLASSIC preferred block are removed.
        Files.write(edit.toPath(), new String(Files.readAllBytes(edit.toPath()))
                .replaceAll("(?s)<StockReference>\\s*<DestinationStockReference>B1-VISA-PLAIN.*?</StockReference>", "")
                .replaceAll("(?s)<PreferredDestination>\\s*<ProductId>CLASSIC.*?</PreferredDestination>", "").getBytes());
        assertEquals(0, importConfig(edit.getPath()));
        BureauWithManagementPreference bureau = BureauWithManagementPreference.locate(SessionManagerNonTx.getUnitOfWork(), "EDIT", "DEFAULT");
        // Only the GOLD entries are left in both maps after the edit. Set.toString gives the
        // bracketed form.
        assertEquals("[B1-VISA-GOLD] [GOLD]", bureau.getComponentSpecs().keySet() + " " + bureau.getPreferredDestinationStockReference().keySet());
    }

    @Test
    public void exportWritesValidBureausThatReimportIntoAnEmptyDatabase() throws Exception {
        File out = new File(DIR, "export");
        // Writes one file per stored bureau, named type-scope-id.xml, into out.
        ExtensionsExport.main(new String[] {"BureauWithManagementPreference", out.getPath()});
        File bureau1 = new File(out, "BureauWithManagementPreference-DEFAULT-BUREAU1.xml");
        // validate throws on XML that does not fit the schema, and that exception fails the test.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(new File("src/main/resources/com/evvalio/affinaconfig/sdsextension/xsd/BureauWithManagementPreference.xsd"))
                .newValidator().validate(new StreamSource(bureau1));
        assertTrue(new String(Files.readAllBytes(bureau1.toPath())).contains("<Command>1</Command>"));

        // The two tables whose BUREAU_ID rows refer to BUREAU_WITH_MGMT_PREFERENCE are emptied
        // before that table.
        AffinaTOPLinkSessionManager.getSession().executeNonSelectingSQL("DELETE FROM MANAGEMENT_PREFERENCE_GROUPER");
        AffinaTOPLinkSessionManager.getSession().executeNonSelectingSQL("DELETE FROM DESTINATION_COMPONENT_SPEC");
        AffinaTOPLinkSessionManager.getSession().executeNonSelectingSQL("DELETE FROM BUREAU_WITH_MGMT_PREFERENCE");
        // Clears the session's cached objects, so that locate below reads the rows the reimport
        // wrote and not objects left over from before the delete.
        AffinaTOPLinkSessionManager.getSession().getIdentityMapAccessor().initializeAllIdentityMaps();
        assertEquals(0, importConfig(out.getPath()));
        BureauWithManagementPreference bureau = BureauWithManagementPreference.locate(SessionManagerNonTx.getUnitOfWork(), "BUREAU2", "DEFAULT");
        // BUREAU2 comes back with its stock mapping from B2-MC-WORLD to MC_WORLD and with two
        // preferred entries.
        assertEquals("MC_WORLD", bureau.getPMAStockReference("B2-MC-WORLD"));
        assertEquals(2, bureau.getPreferredDestinationStockReference().size());
    }

    @Test
    public void bureauChoosesThePreferredStockOfTheProductWhenItIsAvailable() throws Exception {
        BureauWithManagementPreference bureau = BureauWithManagementPreference.locate(SessionManagerNonTx.getUnitOfWork(), "BUREAU1", "DEFAULT");
        StringHolder pma = new StringHolder();
        StringHolder destination = new StringHolder();
        // Both PMA stocks are available and the hint is GOLD, so the bureau fills the two holders
        // with B1-VISA-GOLD and VISA_GOLD.
        bureau.getPreferedStockReferenceForCreation(new String[] {"VISA_PLAIN", "VISA_GOLD"}, "GOLD", pma, destination);
        assertEquals("B1-VISA-GOLD VISA_GOLD", destination.value + " " + pma.value);
        // Two refused cases: product WORLD when only VISA_GOLD is available, and GOLD when only
        // VISA_PLAIN is. The same holders are reused for both.
        for (String[] refused : new String[][] {{"WORLD", "VISA_GOLD"}, {"GOLD", "VISA_PLAIN"}}) {
            try {
                bureau.getPreferedStockReferenceForCreation(new String[] {refused[1]}, refused[0], pma, destination);
                fail("product " + refused[0] + " got stock from " + refused[1]);
            } catch (NoPreferedStockReferenceAvailableException e) {
                // A refusal must come as this exception, with a message containing "Unable to
                // find". Any other outcome reaches fail.
                assertTrue(e.getMessage(), e.getMessage().contains("Unable to find"));
            }
        }
    }

    @Test
    public void mergeOfACommandBeanGivesAMergedCopy() throws Exception {
        EMVBinDataRegistryBean registry = new EMVBinDataRegistryBean();
        VersionHeaderBean header = new VersionHeaderBean();
        header.setId("BINS");
        header.setCommand(1);
        registry.setHeader(header);
        EMVBinDataBean bin = new EMVBinDataBean();
        bin.setName("411111");
        registry.setEMVBinData(new EMVBinDataBean[] {bin});

        // The command bean has command 2 and a new bin but no id, so the merged id can only come
        // from registry.
        EMVBinDataRegistryBean command = new EMVBinDataRegistryBean();
        VersionHeaderBean commandHeader = new VersionHeaderBean();
        commandHeader.setCommand(2);
        command.setHeader(commandHeader);
        EMVBinDataBean newBin = new EMVBinDataBean();
        newBin.setName("522222");
        command.setEMVBinData(new EMVBinDataBean[] {newBin});

        EMVBinDataRegistryBean merged = (EMVBinDataRegistryBean) registry.merge(command);
        // merge returns a new bean. It takes its id from the registry and its command and bins
        // from the command. The last assertion shows the registry still has command 1 and bin
        // 411111.
        assertNotSame(registry, merged);
        assertEquals("BINS 2 522222", merged.getId() + " " + merged.getCommand() + " " + merged.getEMVBinData()[0].getName());
        assertEquals("1 411111", registry.getCommand() + " " + registry.getEMVBinData()[0].getName());

        BureauWithManagementPreferenceBean bureau = new BureauWithManagementPreferenceBean(); // its arrays never set
        bureau.setHeader(header);
        BureauWithManagementPreferenceBean bureauCommand = new BureauWithManagementPreferenceBean();
        bureauCommand.setHeader(commandHeader);
        bureauCommand.setBureauStockReferences(new BureauStockReferenceBean[0]);
        // The bureau's arrays were never set, and the command holds an empty array. The merge
        // still gives command 2 and an array of length 0.
        BureauWithManagementPreferenceBean mergedBureau = (BureauWithManagementPreferenceBean) bureau.merge(bureauCommand);
        assertEquals("2 0", mergedBureau.getCommand() + " " + mergedBureau.getBureauStockReferences().length);
    }
}
