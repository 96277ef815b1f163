package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;

/**
 * Stand-in for the host product's key stored enciphered in the database, usable by the HSM.
 */
public class EncryptedKey extends SCIKeyValue {

    protected EncryptedKey(SCIKeyValue key) {
        super(key);
    }

    public static EncryptedKey create(SCIKeyValue key) {
        return new EncryptedKey(key);
    }
}
