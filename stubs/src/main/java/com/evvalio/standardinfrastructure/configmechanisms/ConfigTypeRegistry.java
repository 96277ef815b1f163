package com.evvalio.standardinfrastructure.configmechanisms;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host product's registry of config types, by classification.
 */
public class ConfigTypeRegistry {

    private static final ConfigTypeRegistry INSTANCE = new ConfigTypeRegistry();

    private final Map<String, ConfigType> types = new LinkedHashMap<String, ConfigType>();

    public static ConfigTypeRegistry getInstance() {
        return INSTANCE;
    }

    public void register(ConfigType type) {
        types.put(type.getClassification(), type);
    }

    /** The type of the classification, or null. */
    public ConfigType getConfigType(String classification) {
        return types.get(classification);
    }

    public Collection<ConfigType> getConfigTypes() {
        return types.values();
    }
}
