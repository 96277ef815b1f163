package com.evvalio.pmaextension.ruleengine;

import com.evvalio.pma.ruleengine.PMARuleEngineHelper;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;

/**
 * This is provided in order to give people a common place to look for how to
 * exploit the ability to provide application / platform specific rules 
*/

public class ExtensionsRuleEngineHelper {

	/**
	 * This is call to add the application / platform specific rules to the 
	 * rule engine. It should change to return your own set of rules  
	 * 
	*/
	public static RuleEngine addRules( RuleEngine inputRuleEngine ) {
		// The next line should be replaced with one that adds your own rules
		return PMARuleEngineHelper.addRules( inputRuleEngine );
	}
}
