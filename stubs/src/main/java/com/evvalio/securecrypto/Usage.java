package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: what a key is used for (bidirectional, decryption, encryption).
 */
public enum Usage {
    BDK, DCK, ECK
}
