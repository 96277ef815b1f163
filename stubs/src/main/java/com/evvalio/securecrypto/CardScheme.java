package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: card schemes.
 */
public enum CardScheme {
    VSDC, MasterCard, AmericanExpress
}
