package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's dependency on the bean's area. The stand-in keeps no areas: nothing to check.
 */
public class AreaDependency implements ConfigTypeDependency {

    public void check(ConfigBean bean, UnitOfWork uow) {
    }
}
