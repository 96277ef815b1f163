package com.evvalio.sdsextension.creationdestination;

/**
 * Thrown when no preferred stock reference is available for the product.
 */
public class NoPreferedStockReferenceAvailableException extends Exception {

    public NoPreferedStockReferenceAvailableException(String message) {
        super(message);
    }
}
