package com.evvalio.standardinfrastructure.datastorage;

import java.io.Serializable;

/**
 * Stand-in for the host product's data store element: a name, any value and a type string.
 */
public class SimpleTransDataStoreElement implements DataStoreElement, Serializable {

    private final String name;
    private final Object value;
    private final String type;

    public SimpleTransDataStoreElement(String name, Object value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /** An element yet to be given. */
    public SimpleTransDataStoreElement() {
        this(null, null, null);
    }

    /** With a description, such as the image element the value is for. */
    public SimpleTransDataStoreElement(String name, Object value, String type, String description) {
        this(name, value, type);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Object getTrueValue() {
        return value instanceof DataStoreElementValue ? ((DataStoreElementValue) value).getValue() : value;
    }
}
