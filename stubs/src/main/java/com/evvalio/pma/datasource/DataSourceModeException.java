package com.evvalio.pma.datasource;

/**
 * Stand-in for the host product's exception: a data source is called in a mode it does not support.
 */
public class DataSourceModeException extends Exception {

    public DataSourceModeException(String message) {
        super(message);
    }

    public DataSourceModeException(String message, Throwable cause) {
        super(message, cause);
    }
}
