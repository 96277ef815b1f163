package com.evvalio.pma.datasource;

/**
 * Stand-in for the host product's exception: a data function could not collect its data.
 */
public class DataCollectionException extends Exception {

    public DataCollectionException(String message) {
        super(message);
    }

    public DataCollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
