/*
 * Command-line entry point that exports configuration: it fills the shared config type registry
 * with the PMA and extension types through a non-transactional unit of work, then runs the
 * inherited export with the given arguments.
 */
package com.evvalio.affinaconfig.pmaextension;

import com.evvalio.affinaconfig.pma.Export;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;

import org.eclipse.persistence.sessions.UnitOfWork;

public class ExtensionsExport extends Export {
	public ExtensionsExport(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) throws Exception {
		UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
		PMAExtensionsConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());
        Export exp = new ExtensionsExport(args);
        exp.export();
    }
}
