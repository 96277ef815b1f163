package com.evvalio.standardinfrastructure.configmechanisms.configtype;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.multiissuer.Scope;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's dependency on the bean's scope: it must exist.
 */
public class ScopeDependency implements ConfigTypeDependency {

    public void check(ConfigBean bean, UnitOfWork uow) throws IllegalConstructionException {
        try {
            Scope.locate(uow, bean.getScopeName());
        } catch (ScopeNotFoundException e) {
            throw new IllegalConstructionException(bean.getClassification() + " " + bean.getId() + ": " + e.getMessage());
        }
    }
}
