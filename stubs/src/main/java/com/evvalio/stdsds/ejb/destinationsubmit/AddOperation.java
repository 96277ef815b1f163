package com.evvalio.stdsds.ejb.destinationsubmit;

/**
 * Stand-in for the secure data store's (SDS) add operation of a delivery package: its id and its image.
 */
public class AddOperation implements java.io.Serializable {

    public String operationId;
    public Object image;

    public AddOperation(String operationId, Object image) {
        this.operationId = operationId;
        this.image = image;
    }
}
