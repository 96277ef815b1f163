package com.evvalio.sdsextension.creationdestination;

/**
 * Thrown when a creation destination of that id already exists in the scope.
 */
public class DuplicateCreationDestinationException extends Exception {

    public DuplicateCreationDestinationException(String message) {
        super(message);
    }
}
