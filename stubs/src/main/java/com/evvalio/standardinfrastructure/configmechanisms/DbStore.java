package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.DuplicateVersionException;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;
import com.evvalio.standardinfrastructure.configbeans.VersionBean;
import com.evvalio.standardinfrastructure.multiissuer.AreaNotFoundException;
import com.evvalio.standardinfrastructure.multiissuer.ScopeNotFoundException;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's store of a config type: applies config beans to the database and reads them back.
 */
public interface DbStore {

    void apply(ConfigBean[] beans) throws IllegalConstructionException, DuplicateVersionException;

    void apply(ConfigBean bean) throws IllegalConstructionException, DuplicateVersionException;

    ConfigBean[] locate(String scopeName, String classification)
            throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

    ConfigBean[] locateAll(String classification)
            throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

    ConfigBean locateOne(VersionBean versionBean)
            throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

    ConfigBean[] locateHeads(String classification)
            throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

    ConfigBean[] locateTrail(VersionBean versionBean)
            throws ScopeNotFoundException, AreaNotFoundException, IllegalConstructionException;

    UnitOfWork getUnitOfWork();

    void setUnitOfWork(UnitOfWork uow);

    void commitWork();
}
