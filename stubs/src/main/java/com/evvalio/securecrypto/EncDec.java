package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: the direction of a cipher operation.
 */
public enum EncDec {
    encrypt, decrypt
}
