package com.evvalio.stdsds.ejb.destinationsubmit;

/**
 * Stand-in for the secure data store's (SDS) plain image of an add operation.
 */
public class BuildableImageLeaf implements java.io.Serializable {

    public byte[] image;

    public BuildableImageLeaf(byte[] image) {
        this.image = image;
    }
}
