package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: key algorithms. toInt() is the number a key usage carries.
 */
public enum Algorithm {
    DES1D, DES1E, DES2DDD, DES2EDE, DES2EEE, DES3EDE, DES3EEE, RSA_CRT, RSA_MODEXP, RSA_ALL;

    public int toInt() {
        return ordinal();
    }
}
