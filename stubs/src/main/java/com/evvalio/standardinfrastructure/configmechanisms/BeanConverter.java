package com.evvalio.standardinfrastructure.configmechanisms;

import com.evvalio.standardinfrastructure.configbeans.ConfigBean;
import com.evvalio.standardinfrastructure.configbeans.IllegalConstructionException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host product's converter of a config type between its XML and its config beans.
 */
public interface BeanConverter {

    ConfigBean constructBean(InputStream inputStream, String classification) throws IllegalConstructionException;

    void constructObject(ConfigBean bean, OutputStream outputStream) throws IllegalConstructionException;

    /** Whether exported beans carry the create command, so that they import into an empty database. */
    void setExportWithCreateCommand(boolean exportWithCreateCommand);

    boolean isExportWithCreateCommand();
}
