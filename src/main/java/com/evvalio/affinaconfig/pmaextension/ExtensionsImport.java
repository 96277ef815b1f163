/*
 * Command-line entry point that imports configuration: it registers the PMA and extension config
 * types on the shared registry, adds the extension rules to a fresh rule engine, runs the
 * inherited rule-checked import and exits with its result.
 */
package com.evvalio.affinaconfig.pmaextension;

import com.evvalio.affinaconfig.pma.Import;
import com.evvalio.pmaextension.ruleengine.ExtensionsRuleEngineHelper;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.database.SessionManagerNonTx;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;

import org.eclipse.persistence.sessions.UnitOfWork;

public class ExtensionsImport extends Import {
	public ExtensionsImport(UnitOfWork uow, RuleEngine ruleEngine) {
		super(uow, ruleEngine);
	}
	
    public static void main(String args[]) {
    	UnitOfWork uow = SessionManagerNonTx.getUnitOfWork();
    	
		RuleEngine ruleEngine = new RuleEngine();
		PMAExtensionsConfigTypeRegistryHelper.setUpRegistry(uow, ConfigTypeRegistry.getInstance());
		ExtensionsRuleEngineHelper.addRules(ruleEngine);

		ExtensionsImport imp = new ExtensionsImport(uow, ruleEngine);
		int ret = imp.importWithConfigRules();
    	// The import result becomes the process exit status.
    	System.exit(ret);
    }
	
}
