package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's reference to a config version: scope, id, version and classification.
 */
public class VersionBean {

    private final String scopeName;
    private final String id;
    private final String version;
    private final String classification;

    public VersionBean(String scopeName, String id, String version, String classification) {
        this.scopeName = scopeName;
        this.id = id;
        this.version = version;
        this.classification = classification;
    }

    public String getScopeName() {
        return scopeName;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public String getClassification() {
        return classification;
    }

    public String toString() {
        return classification + " " + id + " version " + version + " in scope " + scopeName;
    }
}
