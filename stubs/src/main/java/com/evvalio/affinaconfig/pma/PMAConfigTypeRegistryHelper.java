package com.evvalio.affinaconfig.pma;

import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's registration of the PMA's own config types. Those types are the host's and are not
 * rebuilt: the stand-in registers none.
 */
public class PMAConfigTypeRegistryHelper {

    public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
    }

    public static void setUpRegistry(UnitOfWork uow, ConfigTypeRegistry registry) {
    }
}
