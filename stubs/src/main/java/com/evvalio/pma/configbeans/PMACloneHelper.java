package com.evvalio.pma.configbeans;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.VersionHeaderBean;

/**
 * Stand-in for the host product's helper that completes the clone of a config bean: the clone gets its own copy of
 * the original's header.
 */
public class PMACloneHelper {

    public static ConfigBean cloneConfigBean(ConfigBean clone, ConfigBean original) throws CloneNotSupportedException {
        clone.setHeader(original.getHeader() == null ? null : (VersionHeaderBean) original.getHeader().clone());
        return clone;
    }
}
