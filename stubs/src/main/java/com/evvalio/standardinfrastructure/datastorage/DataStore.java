package com.evvalio.standardinfrastructure.datastorage;

import java.util.Iterator;

/**
 * Stand-in for the host product's data store: named elements, looked up by name.
 */
public interface DataStore {

    /** Iterates the DataStoreElement objects held. */
    Iterator getElements();

    /** Adds an element, replacing one of the same name. */
    void addElement(DataStoreElement element);

    /** Returns the element of that name, or null when there is none. */
    DataStoreElement getElement(String name);
}
