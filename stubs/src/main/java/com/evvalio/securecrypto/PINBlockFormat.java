package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: ISO 9564 PIN block formats.
 */
public enum PINBlockFormat {
    FORMAT_0, FORMAT_1
}
