package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: DES block chaining modes.
 */
public enum CipherMode {
    ECB, CBC
}
