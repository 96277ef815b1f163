package com.evvalio.securecrypto.generickeyvalue;

import com.evvalio.securecrypto.Algorithm;

/**
 * Stand-in for the host product's handle of a key held by the secure crypto engine (HSM).
 */
public interface SCIKey {

    byte[] getMKIdentifier();

    String getSMType();

    SCIKeyUsage[] getKeyUsage();

    int getComponent();

    int getCryptoEngineVersion();

    byte[] getSMExtension();

    /** The key value in the form the secure crypto engine keeps it. */
    byte[] getKeyValue();

    /** The size of the key in bits (an RSA key: of its modulus). */
    int getKeySize();

    Algorithm getAlgorithm();

    /** 4 triple DES, 9 RSA in CRT form, 10 RSA in modulus/exponent form, 8 RSA in both, 1 single DES. */
    int getEncodingAlgorithm();

    /** 0 for a secret (DES) key, 1 for an RSA public key, 2 for an RSA private key. */
    int getKeyType();
}
