package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's hash parameters: the algorithm and, for a keyed hash (MAC), its key.
 * NO_HASH: the data is used as it is. MULTOS4: the MULTOS checksum of an area.
 */
public class SCIHashParams {

    public static final SCIHashParams NO_HASH = new SCIHashParams(null);
    public static final SCIHashParams MULTOS4 = new SCIHashParams(new SCIHashAlgorithm(0, SCIHashAlgorithm.MULTOS4_CHECKSUM, 20));

    private final SCIHashAlgorithm algorithm;
    private final SCIKey key;

    private SCIHashParams(SCIHashAlgorithm algorithm) {
        this.algorithm = algorithm;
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
