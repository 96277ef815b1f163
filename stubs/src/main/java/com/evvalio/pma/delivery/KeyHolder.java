package com.evvalio.pma.delivery;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;

/**
 * Stand-in for the host product's holder of the key a fragment set is about.
 */
public class KeyHolder implements java.io.Serializable {

    public SCIKey key;
}
