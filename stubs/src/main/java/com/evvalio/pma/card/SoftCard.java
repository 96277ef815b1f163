package com.evvalio.pma.card;

import com.evvalio.pma.multiissuer.DataContext;
import com.evvalio.pma.multiissuer.WorkflowContext;
import com.evvalio.standardinfrastructure.database.SessionManagerTx;
import com.evvalio.standardinfrastructure.datastorage.DataStore;
import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStore;

import java.util.Vector;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadAllQuery;

/**
 * Stand-in for the host product's soft card: the record of a personalised card in a data context, with its textual
 * name, PAN, PAN sequence number and bill of materials (BOM) data store.
 */
@Entity
@Table(name = "PMA_SOFT_CARD")
public class SoftCard {

    @Id
    @GeneratedValue
    private long id;
    @ManyToOne
    private DataContext dataContext;
    private String textualName;
    private String pan;
    private String panSequenceNumber;
    @Lob
    private SimpleTransDataStore bom;
    @Lob
    private SimpleTransDataStore platformData;

    protected SoftCard() {
    }

    public SoftCard(DataContext dataContext, String textualName, String pan, String panSequenceNumber, SimpleTransDataStore bom) {
        this.dataContext = dataContext;
        this.textualName = textualName;
        this.pan = pan;
        this.panSequenceNumber = panSequenceNumber;
        this.bom = bom;
    }

    /** The cards with that PAN in the workflow's data context, registered in the current transaction. */
    public static Vector locateByPAN(WorkflowContext workflowContext, String pan) {
        ExpressionBuilder card = new ExpressionBuilder();
        return (Vector) SessionManagerTx.getUnitOfWork().executeQuery(new ReadAllQuery(SoftCard.class,
                card.get("pan").equal(pan).and(card.get("dataContext").equal(workflowContext.getDataContext()))));
    }

    public String getPANSequenceNumber() {
        return panSequenceNumber;
    }

    public void setPANSequenceNumber(String panSequenceNumber) {
        this.panSequenceNumber = panSequenceNumber;
    }

    public DataStore getBOM() {
        return bom;
    }

    /** The card's platform data: what came back for it from the platform, the bureau or the issuer. */
    public DataStore getPlatformData() {
        if (platformData == null) {
            platformData = new SimpleTransDataStore();
        }
        return platformData;
    }
}
