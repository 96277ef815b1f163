package com.evvalio.standardinfrastructure.multiissuer;

/**
 * Stand-in for the host product's exception: no area of that name exists in the scope.
 */
public class AreaNotFoundException extends Exception {

    public AreaNotFoundException(String message) {
        super(message);
    }
}
