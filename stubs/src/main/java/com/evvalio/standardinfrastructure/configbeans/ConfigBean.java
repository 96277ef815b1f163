package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's config bean: one piece of configuration of a classification, identified by its
 * header (id, scope, version) and carrying the command to apply it with (1 create, 2 emergency edit, 3 modify info
 * fields, 4 discontinue).
 */
public interface ConfigBean {

    String getId();

    String getVersion();

    String getClassification();

    String getScopeName();

    int getCommand();

    String getOrder();

    VersionHeaderBean getHeader();

    void setHeader(VersionHeaderBean header);

    ConfigBean merge(ConfigBean command) throws IllegalConstructionException;
}
