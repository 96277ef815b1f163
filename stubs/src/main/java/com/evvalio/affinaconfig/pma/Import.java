package com.evvalio.affinaconfig.pma;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigType;
import com.evvalio.standardinfrastructure.configmechanisms.ConfigTypeRegistry;
import com.evvalio.standardinfrastructure.ruleengine.RuleEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.eclipse.persistence.sessions.UnitOfWork;

/**
 * Stand-in for the host product's config import. It reads the config XML file named by the system property
 * pma.config.import, or each .xml file of that folder in name order. Each file is read by the first registered
 * config type whose converter reads it, checked by the rule engine, applied through the type's store and committed;
 * a file that fails is reported on standard error and its changes are dropped.
 */
public class Import {

    private final UnitOfWork uow;
    private final RuleEngine ruleEngine;

    public Import(UnitOfWork uow, RuleEngine ruleEngine) {
        this.uow = uow;
        this.ruleEngine = ruleEngine;
    }

    /** Imports the files; returns 0, or the number of files that failed. */
    public int importWithConfigRules() {
        String source = System.getProperty("pma.config.import");
        if (source == null) {
            System.err.println("name the config XML file or folder in the system property pma.config.import");
            return 1;
        }
        File[] files = new File(source).isDirectory()
                ? new File(source).listFiles((folder, name) -> name.endsWith(".xml")) : new File[] {new File(source)};
        Arrays.sort(files);
        int failures = 0;
        for (File file : files) {
            try {
                importFile(file);
                System.out.println("imported " + file);
            } catch (Exception e) {
                uow.revertAndResume();
                System.err.println("import of " + file + " failed: " + e.getMessage());
                failures++;
            }
        }
        return failures;
    }

    private void importFile(File file) throws Exception {
        Exception unread = new Exception("no registered config type reads it");
        for (ConfigType type : ConfigTypeRegistry.getInstance().getConfigTypes()) {
            ConfigBean bean;
            try (InputStream in = new FileInputStream(file)) {
                bean = type.getConverter().constructBean(in, type.getClassification());
            } catch (Exception e) {
                unread = e;
                continue;
            }
            ruleEngine.check(type, bean, uow);
            type.getDbStore().apply(new ConfigBean[] {bean});
            type.getDbStore().commitWork();
            return;
        }
        throw unread;
    }
}
