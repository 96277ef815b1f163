package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: how a MULTOS card certificate is verified.
 */
public enum MultosVerifyAlgorithm {
    MULTOS4
}
