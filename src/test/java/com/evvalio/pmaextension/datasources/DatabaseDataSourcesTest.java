/*
 * Runs the data sources and helpers that read or write SoftCard records through the
 * non-transactional session manager. storeSoftCard writes a card the way the host does after
 * personalisation, and later steps rely on those rows. The PSN generator reads the sequence
 * numbers stored for a PAN, and the ISIN helper reads a card's bill of materials. The CIN test
 * steers the generator through the Maximum_CIN_Value system property, which stays set after the
 * test.
 */
package com.evvalio.pmaextension.datasources;

import static com.evvalio.pmaextension.datasources.DataSourceRunner.assertRefused;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.collect;
import static com.evvalio.pmaextension.datasources.DataSourceRunner.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvalio.pma.card.SoftCard;
import com.evvalio.pma.datasource.DataCollectionException;
import com.evvalio.pma.datastorage.SimpleDataStoreElement;
import com.evvalio.pma.multiissuer.DataContext;
import com.evvalio.pmaextension.datasources.cin.CINDataSource;
import com.evvalio.pmaextension.datasources.misc.StorePANDetails;
import com.evvalio.pmaextension.datasources.psn.PSNGeneration;
import com.evvalio.standardinfrastructure.database.AffinaTOPLinkSessionManager;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.util.PMAExtensionHelper;

import java.math.BigInteger;
import java.util.Date;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;
import org.junit.Test;

/** The data sources and helpers that use the database, against an in-memory H2 database. */
public class DatabaseDataSourcesTest {

    /** Records a card as the host does after personalisation. */
    static void storeSoftCard(String textualName, String pan, String psn, String bomName, Object bomValue) throws Exception {
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // The card is attached to the data context found under the session manager's own scope and
        // context names, which the PSN test passes in as well.
        DataContext dataContext = DataContext.locate(uow, Scope.locate(uow, AffinaTOPLinkSessionManager.SCOPE),
                AffinaTOPLinkSessionManager.DATA_CONTEXT);
        SimpleTransDataStore bom = new SimpleTransDataStore();
        // With no bomName the card gets an empty bill of materials.
        if (bomName != null) {
            bom.addElement(new SimpleDataStoreElement(bomName, bomValue));
        }
        uow.registerObject(new SoftCard(dataContext, textualName, pan, psn, bom));
        // Committed at once so that later queries and tests see the card.
        uow.commit();
    }

    @Test
    public void cinsIncreaseUpToTheLimit() throws Exception {
        CINDataSource cins = new CINDataSource("cin");
        // A limit of twelve F digits allows six-byte CINs.
        System.setProperty("Maximum_CIN_Value", "FFFFFFFFFFFF");
        BigInteger first = new BigInteger(1, (byte[]) output(collect(cins, "generateCIN"), "cin"));
        byte[] second = (byte[]) output(collect(cins, "generateCIN"), "cin");
        assertEquals(6, second.length);
        // Each CIN is larger than the one before it.
        assertTrue(new BigInteger(1, second).compareTo(first) > 0);
        // Lowering the limit to the last CIN issued leaves no room for the next one.
        System.setProperty("Maximum_CIN_Value", new BigInteger(1, second).toString(16));
        try {
            collect(cins, "generateCIN");
            fail("CIN past the limit given");
        } catch (DataCollectionException expected) {
            assertTrue(expected.getMessage().contains("no spare Card Image Numbers"));
        }
    }

    @Test
    public void psnIsOneMoreThanTheHighestOfThePan() throws Exception {
        PSNGeneration psns = new PSNGeneration("psn");
        String scope = AffinaTOPLinkSessionManager.SCOPE;
        String context = AffinaTOPLinkSessionManager.DATA_CONTEXT;
        // No card holds this PAN yet, so numbering starts at 00.
        assertEquals("00", output(collect(psns, "generatePANSequenceNumber", "dataContextScope", scope,
                "dataContextID", context, "pan", "5100000000000001"), "psn"));
        storeSoftCard("PSN-A", "5100000000000002", "03", null, null);
        storeSoftCard("PSN-B", "5100000000000002", "01", null, null);
        // Three cards share a PAN; the one without a sequence number receives the generated value.
        storeSoftCard("PSN-C", "5100000000000002", null, null, null);
        // The highest stored value is 03, so the next is 04; neither 01 nor the null entry lowers
        // it.
        assertEquals("04", output(collect(psns, "generatePANSequenceNumber", "dataContextScope", scope,
                "dataContextID", context, "pan", "5100000000000002"), "psn"));
        SoftCard written = (SoftCard) SessionManagerNonTx.getUnitOfWork().executeQuery(new ReadObjectQuery(SoftCard.class,
                new ExpressionBuilder().get("textualName").equal("PSN-C")));
        // The generator also writes the new number to the card that had none.
        assertEquals("04", written.getPANSequenceNumber());
        // An unknown scope name makes the data source refuse rather than start at 00.
        assertRefused(psns, "generatePANSequenceNumber", "dataContextScope", "NO SUCH SCOPE", "dataContextID", context,
                "pan", "5100000000000002");
    }

    @Test
    public void storePanDetailsRunsToItsResult() throws Exception {
        // The pan output holds the fixed result NA, not the PAN given.
        assertEquals("NA", output(collect(new StorePANDetails("pan"), "StoreAppPANDetails", "pan", "4123456789012345",
                "psn", "01", "appType", "EMV", "appVersion", "1", "TRACKINGID", "T1", "expiryDate", new Date()), "pan"));
    }

    @Test
    public void isinGivesTheCardsMsaUpdateIsin() throws Exception {
        storeSoftCard("000111222333", "4000000000000001", "00", "MSA Update ISIN", "DE000999888777");
        UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
        // Here the ISIN XX000111222333 finds the card named 000111222333, and the helper returns
        // that card's MSA Update ISIN value.
        assertEquals("DE000999888777", PMAExtensionHelper.getSoftCardByIsin("XX000111222333", uow));
        // An ISIN with no matching card gives null.
        assertNull(PMAExtensionHelper.getSoftCardByIsin("XX000000000000", uow));
    }
}
