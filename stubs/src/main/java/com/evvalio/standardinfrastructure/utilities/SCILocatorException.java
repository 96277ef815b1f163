package com.evvalio.standardinfrastructure.utilities;

/**
 * Stand-in for the host product's exception: the secure crypto engine cannot be reached.
 */
public class SCILocatorException extends Exception {

    public SCILocatorException(String message) {
        super(message);
    }
}
