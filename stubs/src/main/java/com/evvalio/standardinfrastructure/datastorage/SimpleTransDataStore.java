package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host product's in-memory data store: keeps the elements put in it, in order.
 */
public class SimpleTransDataStore implements DataStore, Serializable {

    private final Map<String, DataStoreElement> elements = new LinkedHashMap<String, DataStoreElement>();

    public Iterator getElements() {
        return elements.values().iterator();
    }

    public void addElement(DataStoreElement element) {
        elements.put(element.getName(), element);
    }

    /** Adds every element of the store. */
    public void addDataStore(DataStore store) {
        for (Iterator elements = store.getElements(); elements.hasNext();) {
            addElement((DataStoreElement) elements.next());
        }
    }

    public DataStoreElement getElement(String name) {
        return elements.get(name);
    }
}
