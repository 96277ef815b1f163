package com.evvalio.pma.datasource;

/**
 * Stand-in for the host product's exception: a data source is wrongly configured.
 */
public class DataSourceConfigurationException extends Exception {

    public DataSourceConfigurationException(String message) {
        super(message);
    }

    public DataSourceConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
