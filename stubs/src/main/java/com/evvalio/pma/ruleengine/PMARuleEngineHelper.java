package com.evvalio.pma.ruleengine;

import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;

/**
 * Stand-in for the host product's helper that adds the PMA's config rules; the stand-in has none to add.
 */
public class PMARuleEngineHelper {

    public static RuleEngine addRules(RuleEngine ruleEngine) {
        return ruleEngine;
    }
}
