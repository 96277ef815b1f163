package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's helper that names a config bean's version.
 */
public class VersionBeanHelper {

    public static VersionBean createVersionBean(ConfigBean bean) {
        return new VersionBean(bean.getScopeName(), bean.getId(), bean.getVersion(), bean.getClassification());
    }
}
