package com.evvalio.stdsds.ejb.destinationsubmit;

import com.evvalio.stdsds.ejb.common.DataContext;

/**
 * Stand-in for the secure data store's (SDS) message that submits a delivery package for a destination.
 */
public class SubmitDeliveryPackage implements java.io.Serializable {

    public String user;
    public int client;
    public String destinationId;
    public DataContext dataContext;
    public DeliveryPackage deliveryPackage;
}
