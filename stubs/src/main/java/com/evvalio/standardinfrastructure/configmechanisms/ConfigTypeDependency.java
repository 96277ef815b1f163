package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's dependency of a config type: what must exist before one of its beans is applied.
 */
public interface ConfigTypeDependency {

    void check(ConfigBean bean, UnitOfWork uow) throws IllegalConstructionException;
}
