package com.evvalio.standardinfrastructure.datastorage;

/**
 * Stand-in for the host product's interface of an object that presents its own value in a data store.
 */
public interface DataStoreElementValue {

    Object getValue();
}
