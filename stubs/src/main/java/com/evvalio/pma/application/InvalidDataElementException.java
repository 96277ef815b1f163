package com.evvalio.pma.application;

/**
 * Stand-in for the host product's exception: a data element of an image is not valid.
 */
public class InvalidDataElementException extends Exception {

    public InvalidDataElementException(String message) {
        super(message);
    }
}
