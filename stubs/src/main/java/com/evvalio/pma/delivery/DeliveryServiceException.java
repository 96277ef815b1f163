package com.evvalio.pma.delivery;

/**
 * Stand-in for the host product's exception: a delivery package could not be handed on.
 */
public class DeliveryServiceException extends Exception {

    public DeliveryServiceException(String message) {
        super(message);
    }
}
