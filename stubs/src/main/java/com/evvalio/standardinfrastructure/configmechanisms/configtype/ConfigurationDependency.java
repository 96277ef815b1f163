package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's dependency on the bean's configuration. The stand-in keeps no configurations: nothing to check.
 */
public class ConfigurationDependency implements ConfigTypeDependency {

    public void check(ConfigBean bean, UnitOfWork uow) {
    }
}
