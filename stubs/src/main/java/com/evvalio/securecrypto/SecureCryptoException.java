package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's exception: a secure crypto operation failed.
 */
public class SecureCryptoException extends Exception {

    public SecureCryptoException(String message) {
        super(message);
    }
}
