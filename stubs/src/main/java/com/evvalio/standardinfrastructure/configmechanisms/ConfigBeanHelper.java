package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;

import java.util.List;

/**
 * Stand-in for the host product's config bean helpers.
 */
public class ConfigBeanHelper {

    public static ConfigBean[] createConfigBeanArray(List beans) {
        return (ConfigBean[]) beans.toArray(new ConfigBean[0]);
    }
}
