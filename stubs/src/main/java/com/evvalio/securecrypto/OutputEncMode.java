package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: which key a translated PIN block is enciphered under.
 */
public enum OutputEncMode {
    ENCRYPT_UNDER_ZPK
}
