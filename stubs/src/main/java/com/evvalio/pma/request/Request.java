package com.evvalio.pma.request;

import com.evvalio.pma.card.SoftCard;
import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.standardinfrastructure.multiissuer.Scope;

import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.queries.ReadObjectQuery;
import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's requests. A delivery package's id is the textual name of the card it is for.
 */
public class Request {

    /** The request for the card of that textual name in the scope, or a request for no card. */
    public static CardRequest locateCardRequest(UnitOfWork uow, Scope scope, String packageId) {
        ExpressionBuilder card = new ExpressionBuilder();
        return new CardRequest((SoftCard) uow.executeQuery(new ReadObjectQuery(SoftCard.class,
                card.get("textualName").equal(packageId).and(card.get("dataContext").get("scope").equal(scope)))));
    }
}
