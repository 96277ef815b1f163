package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: the form an exported RSA private key takes.
 */
public enum RsaKeyType {
    CRT, MODULUS_EXPONENT
}
