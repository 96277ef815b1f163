package com.evvalio.standardinfrastructure.configbeans;

/**
 * Stand-in for the host product's exception: a config bean could not be built, read or applied.
 */
public class IllegalConstructionException extends Exception {

    public IllegalConstructionException(String message) {
        super(message);
    }
}
