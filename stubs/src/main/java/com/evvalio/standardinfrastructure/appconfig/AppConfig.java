package com.evvalio.standardinfrastructure.appconfig;

import com.evvalio.standardinfrastructure.utilities.AffinaPSLocator;

/**
 * Stand-in for the host product's application configuration: the beans configured by name; only "psLocator".
 */
public class AppConfig {

    private static final AffinaPSLocator psLocator = new AffinaPSLocator();

    public static Object getBean(String name) {
        return name.equals("psLocator") ? psLocator : null;
    }
}
