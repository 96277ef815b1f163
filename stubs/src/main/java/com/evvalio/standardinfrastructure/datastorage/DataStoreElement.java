package com.evvalio.standardinfrastructure.datastorage;

/**
 * Stand-in for the host product's data store element: a name and a value.
 */
public interface DataStoreElement {

    String getName();

    Object getValue();

    /** The value itself, or what a DataStoreElementValue held as the value presents. */
    Object getTrueValue();
}
