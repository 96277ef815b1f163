package com.evvalio.stdsds.ejb.destinationsubmit;

import java.util.ArrayList;

/**
 * Stand-in for the secure data store's (SDS) delivery package: the package id and scope, the operations of the
 * package in order (the host's operation holders with their images, platform data and commands), the add operations
 * as the packagers left them, and the fulfilment data.
 */
public class DeliveryPackage implements java.io.Serializable {

    public String packageId;
    public String scope;
    public ArrayList operations;
    public ArrayList addoperations;
    public Object fulfillmentData;
}
