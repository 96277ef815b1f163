package com.evvalio.standardinfrastructure.multiissuer;

/**
 * Stand-in for the host product's exception: no scope of that name exists.
 */
public class ScopeNotFoundException extends Exception {

    public ScopeNotFoundException(String message) {
        super(message);
    }
}
