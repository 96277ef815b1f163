package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's exception: the crypto module itself failed an operation.
 */
public class SecureCryptoModuleException extends SecureCryptoException {

    public SecureCryptoModuleException(String message) {
        super(message);
    }
}
