package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's result of a key export: the enciphered key and its key check value.
 */
public class KeyKcv {

    private final byte[] keyData;
    private final byte[] kcv;

    public KeyKcv(byte[] keyData, byte[] kcv) {
        this.keyData = keyData;
        this.kcv = kcv;
    }

    public byte[] getKeyData() {
        return keyData;
    }

    public byte[] getKcv() {
        return kcv;
    }
}
