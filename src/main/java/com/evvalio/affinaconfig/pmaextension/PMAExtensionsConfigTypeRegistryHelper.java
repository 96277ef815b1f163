package com.evvalio.affinaconfig.pmaextension;

import com.evvalio.affinaconfig.pma.PMAConfigTypeRegistryHelper;
import com.evvalio.affinaconfig.sdsextension.SDSExtensionsConfigTypeRegistryHelper;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;

import org.eclipse.persistence.sessions.UnitOfWork;

public class PMAExtensionsConfigTypeRegistryHelper {

	/**
	 * This sets up the configuration type registry.
	 * 
	 * @param registry
	 *            The configuration type registry that should be pre-configured.
	 */
	public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
		PMAConfigTypeRegistryHelper.setUpRegistry(registry, dbStore);
	}

	/**
	 * This sets up the configuration type registry.
	 * This version assumes that the config beans will be persisted via the specified unit of work.
	 * 
	 * @param uow
	 *            The unit of work that the application will use.
	 * @param registry
	 *            The configuration type registry that should be pre-configured.
	 */
	public static void setUpRegistry(UnitOfWork uow, ConfigTypeRegistry registry) {
		// The PMA types are registered first and then the bureau type, both persisting through the
		// same unit of work.
		PMAConfigTypeRegistryHelper.setUpRegistry(uow, registry);
		SDSExtensionsConfigTypeRegistryHelper.setUpRegistry(uow, registry);
	}
}
