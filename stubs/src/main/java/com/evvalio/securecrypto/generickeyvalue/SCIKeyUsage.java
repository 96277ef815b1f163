package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's key usage in generic key value form: the algorithm number and the usage number.
 */
public class SCIKeyUsage implements java.io.Serializable {

    private final int algorithm;
    private final int usage;

    public SCIKeyUsage(int algorithm, int usage) {
        this.algorithm = algorithm;
        this.usage = usage;
    }

    public int getAlgorithm() {
        return algorithm;
    }
}
