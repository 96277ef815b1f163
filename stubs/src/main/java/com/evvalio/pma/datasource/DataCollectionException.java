package com.evvalio.pma.datasource;

/**
 * Stand-in for the host product's exception: a data function could not collect its data.
 */
public class DataCollectionException extends Exception {

    public DataCollectionException(String message) {
        super(message);
    }

    /** With the host's error code of the failure. */
    public DataCollectionException(String message, int errorCode) {
        super(message + " (error " + errorCode + ")");
    }

    public DataCollectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
