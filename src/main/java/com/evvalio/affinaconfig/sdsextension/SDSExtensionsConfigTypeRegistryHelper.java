/*
 * Registers the single "BureauWithManagementPreference" config type, pairing the bureau XML
 * converter with a database store. Both public entry points end in the same private registration.
 * They differ only in where the store comes from: a store the caller supplies, or a new
 * BureauDbStore bound to the given unit of work.
 */
package com.evvalio.affinaconfig.sdsextension;

import com.evvalio.affinaconfig.sdsextension.utils.BureauConverter;
import com.evvalio.affinaconfig.sdsextension.utils.BureauDbStore;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeDependency;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.configmechanisms.DbStore;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.AreaDependency;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.ConfigurationDependency;
import com.evvalio.standardinfrastructure.configmechanisms.configtype.ScopeDependency;

import org.eclipse.persistence.sessions.UnitOfWork;

public class SDSExtensionsConfigTypeRegistryHelper {
	
	public static void setUpRegistry(ConfigTypeRegistry registry, DbStore dbStore) {
		setUpBureauWithManagementPreference(registry, dbStore);
	}

	public static void setUpRegistry(UnitOfWork uow, ConfigTypeRegistry registry) {
		BureauDbStore bureauDbStore = new BureauDbStore();
		bureauDbStore.setUnitOfWork(uow);
		setUpBureauWithManagementPreference(registry, bureauDbStore);
	}
	
	private static void setUpBureauWithManagementPreference(ConfigTypeRegistry registry, DbStore dbStore) {
		BureauConverter converter = new BureauConverter();
		ConfigTypeDependency[] deps = 
			new ConfigTypeDependency[3];
		deps[0] = new ConfigurationDependency();
		deps[1] = new ScopeDependency();
		deps[2] = new AreaDependency();
		// The type name matches the classification string that BureauDbStore compares against, so
		// renaming it here would make that store skip every bean.
		ConfigType bureauType = new ConfigType("BureauWithManagementPreference", deps, converter, dbStore);
		registry.register(bureauType);		
	}
}
