package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's exception: the config being created already exists.
 */
public class DuplicateVersionException extends Exception {

    public DuplicateVersionException(String message) {
        super(message);
    }
}
