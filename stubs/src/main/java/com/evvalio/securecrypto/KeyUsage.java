package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's key usage: the algorithm of a key and what it is used for.
 */
public class KeyUsage {

    private final Algorithm algorithm;
    private final Usage usage;

    public KeyUsage(Algorithm algorithm, Usage usage) {
        this.algorithm = algorithm;
        this.usage = usage;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public Usage getUsage() {
        return usage;
    }
}
