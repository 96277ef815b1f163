package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's hash or MAC algorithm: padding, algorithm number and result length in bytes.
 * Algorithm 2 is the ISO 9797-1 MAC algorithm 3 (the Visa CVV / MasterCard CVC MAC) with no padding; algorithm 4 the
 * MULTOS checksum, which this stand-in computes as the SHA-1 of the area; algorithm 5 the MULTOS asymmetric hash
 * (A-HASH), which this stand-in computes by modular squaring (see AffinaSCI).
 */
public class SCIHashAlgorithm {

    public static final int ISO9797_MAC3 = 2;
    public static final int MULTOS4_CHECKSUM = 4;
    public static final int MULTOS_AHASH = 5;
    /** The MULTOS asymmetric hash, keyed by the MULTOS hash modulus. */
    public static final SCIHashAlgorithm AHASH = new SCIHashAlgorithm(0, MULTOS_AHASH, 16);

    private final int algorithm;
    private final int length;

    public SCIHashAlgorithm(int padding, int algorithm, int length) {
        this.algorithm = algorithm;
        this.length = length;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public int getLength() {
        return length;
    }
}
