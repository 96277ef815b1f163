package com.evvalio.pma.delivery;

import com.evvalio.pma.card.partactions.CardRequest;
import com.evvalio.pma.multiissuer.WorkflowContext;

/**
 * Stand-in for the host product's delivery service: hands a finished delivery package of a card request on to the
 * secure data store (SDS).
 */
public interface DeliveryService {

    void submitDeliveryPackage(WorkflowContext workflowContext, CardRequest cardRequest,
            DeliveryPackageHolder deliveryPackage) throws DeliveryServiceException;
}
