package com.evvalio.pma.security;

import com.evvalio.standardinfrastructure.security.SecurityDataSet;

/**
 * Stand-in for the host product's security data set group: a named set of security data and its versions; the
 * last version added is the current one.
 */
public class SecurityDataSetGroup implements java.io.Serializable {

    private final String name;
    private SecurityDataSet current;

    public SecurityDataSetGroup(String name) {
        this.name = name;
    }

    public void addSecurityDataSet(SecurityDataSet version) {
        current = version;
    }

    public SecurityDataSet getCurrentSecurityDataSet() {
        return current;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return "SecurityDataSetGroup " + name + ": " + current;
    }
}
