package com.evvalio.standardinfrastructure.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host product's security data set: named security data elements (keys, strings, byte arrays)
 * of one version of a set in the secure data store.
 */
public class SecurityDataSet implements java.io.Serializable {

    private final String name;
    private final Map<String, Object> elements = new LinkedHashMap<String, Object>();

    public SecurityDataSet(String name) {
        this.name = name;
    }

    public void put(String elementName, Object value) {
        elements.put(elementName, value);
    }

    /** The element's value, or null when there is none. */
    public Object get(String elementName) {
        return elements.get(elementName);
    }

    public String toString() {
        return "SecurityDataSet " + name + " " + elements.keySet();
    }
}
