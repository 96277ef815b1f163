package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's handle of a key held by the secure crypto engine (HSM).
 */
public interface SCIKey {
}
