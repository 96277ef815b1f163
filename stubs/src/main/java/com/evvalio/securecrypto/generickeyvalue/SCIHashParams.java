package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's hash parameters: the algorithm and, for a keyed hash (MAC), its key.
 * NO_HASH: the data is used as it is.
 */
public class SCIHashParams {

    public static final SCIHashParams NO_HASH = new SCIHashParams();

    private final SCIHashAlgorithm algorithm;
    private final SCIKey key;

    private SCIHashParams() {
        this.algorithm = null;
        this.key = null;
    }

    /** @throws SCIKeyException if there is no key for the keyed hash */
    public SCIHashParams(SCIHashAlgorithm algorithm, SCIKey key) throws SCIKeyException {
        if (key == null) {
            throw new SCIKeyException("no key for the keyed hash");
        }
        this.algorithm = algorithm;
        this.key = key;
    }

    public SCIHashAlgorithm getAlgorithm() {
        return algorithm;
    }

    public SCIKey getKey() {
        return key;
    }
}
