package com.evvalio.standardinfrastructure.configmechanisms;

/**
 * Stand-in for the host product's config type: a classification with its dependencies, converter and store.
 */
public class ConfigType {

    private final String classification;
    private final ConfigTypeDependency[] dependencies;
    private final BeanConverter converter;
    private final DbStore dbStore;

    public ConfigType(String classification, ConfigTypeDependency[] dependencies, BeanConverter converter, DbStore dbStore) {
        this.classification = classification;
        this.dependencies = dependencies;
        this.converter = converter;
        this.dbStore = dbStore;
    }

    public String getClassification() {
        return classification;
    }

    public ConfigTypeDependency[] getDependencies() {
        return dependencies;
    }

    public BeanConverter getConverter() {
        return converter;
    }

    public DbStore getDbStore() {
        return dbStore;
    }
}
