package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's key fragments: the whole secret key, or an RSA private key's CRT component.
 */
public enum SCIFragmentType {
    WHOLE, N, D, P, Q, U, DP, DQ
}
