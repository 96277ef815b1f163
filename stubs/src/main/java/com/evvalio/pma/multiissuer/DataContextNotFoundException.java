package com.evvalio.pma.multiissuer;

/**
 * Stand-in for the host product's exception: no data context of that id exists in the scope.
 */
public class DataContextNotFoundException extends Exception {

    public DataContextNotFoundException(String message) {
        super(message);
    }
}
