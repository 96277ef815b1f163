package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's exception: a key cannot be used as asked.
 */
public class SCIKeyException extends Exception {

    public SCIKeyException(String message) {
        super(message);
    }
}
