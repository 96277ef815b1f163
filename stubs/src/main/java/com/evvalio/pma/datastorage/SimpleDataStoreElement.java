package com.evvalio.pma.datastorage;

import com.evvalio.standardinfrastructure.datastorage.SimpleTransDataStoreElement;

/**
 * Stand-in for the host product's data store element of a data function: a name and a value.
 */
public class SimpleDataStoreElement extends SimpleTransDataStoreElement {

    public SimpleDataStoreElement(String name, Object value) {
        super(name, value, "");
    }
}
