package com.evvalio.standardinfrastructure.ruleengine;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's rule engine of the config import. The host's own rules are not rebuilt; the
 * stand-in checks the dependencies of the bean's config type.
 */
public class RuleEngine {

    public void check(ConfigType type, ConfigBean bean, UnitOfWork uow) throws IllegalConstructionException {
        for (ConfigTypeDependency dependency : type.getDependencies()) {
            dependency.check(bean, uow);
        }
    }
}
