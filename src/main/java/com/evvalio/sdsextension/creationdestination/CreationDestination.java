package com.evvalio.sdsextension.creationdestination;

import org.omg.CORBA.StringHolder;

/**
 * A destination the SDS creates cards for: it chooses, for a product, the stock to create the card on.
 */
public interface CreationDestination {

    /**
     * Chooses the destination's stock reference for the product (hint) and the PMA stock reference it stands for,
     * which must be one of the available ones.
     */
    void getPreferedStockReferenceForCreation(String[] availablePMAStockReferences, String hint,
            StringHolder chosenPMAStockReference, StringHolder chosenDestinationStockReference)
            throws NoPreferedStockReferenceAvailableException;
}
