package com.evvalio.pma.security;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host product's classified security data: security data set groups by classifier (a BIN, "PIN",
 * a risk profile number, any selector).
 */
public class ClassifiedSecurityDataSetGroup implements java.io.Serializable {

    private final String name;
    private final Map<String, SecurityDataSetGroup> groups = new LinkedHashMap<String, SecurityDataSetGroup>();

    public ClassifiedSecurityDataSetGroup(String name) {
        this.name = name;
    }

    public void classify(String classifier, SecurityDataSetGroup group) {
        groups.put(classifier, group);
    }

    /** The group of that classifier, or null. */
    public SecurityDataSetGroup getSecurityDataSetGroup(String classifier) {
        return groups.get(classifier);
    }

    public boolean isClassifiedBy(String classifier) {
        return groups.containsKey(classifier);
    }

    public String toString() {
        return "ClassifiedSecurityDataSetGroup " + name + " " + groups;
    }
}
