package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: EMV ICC master key derivation options (EMV Book 2 Annex A1.4).
 */
public enum DerivationOption {
    A, B
}
