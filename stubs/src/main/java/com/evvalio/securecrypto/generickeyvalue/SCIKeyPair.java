package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's RSA key pair: the public (authentic) and the private (protected) key.
 */
public class SCIKeyPair {

    private final SCIKey authenticKey;
    private final SCIKey protectedKey;

    public SCIKeyPair(SCIKey authenticKey, SCIKey protectedKey) {
        this.authenticKey = authenticKey;
        this.protectedKey = protectedKey;
    }

    public SCIKey getAuthenticKey() {
        return authenticKey;
    }

    public SCIKey getProtectedKey() {
        return protectedKey;
    }
}
