package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's result of an EMV DDA key generation: the ICC key's private parts enciphered under
 * the KEK, its public modulus, its signed public key certificate and the remainder of its modulus.
 */
public class EmvDdaData {

    private final byte[][] encryptedCrt;
    private final byte[] encryptedPrivateExponent;
    private final byte[] iccPublicModulus;
    private final byte[] iccCert;
    private final byte[] iccPublicKeyRemainder;

    /**
     * @param encryptedCrt P, Q, DP, DQ, U enciphered (CRT form), or null
     * @param encryptedPrivateExponent the private exponent enciphered (modulus/exponent form), or null
     */
    public EmvDdaData(byte[][] encryptedCrt, byte[] encryptedPrivateExponent, byte[] iccPublicModulus, byte[] iccCert,
                      byte[] iccPublicKeyRemainder) {
        this.encryptedCrt = encryptedCrt;
        this.encryptedPrivateExponent = encryptedPrivateExponent;
        this.iccPublicModulus = iccPublicModulus;
        this.iccCert = iccCert;
        this.iccPublicKeyRemainder = iccPublicKeyRemainder;
    }

    public byte[] getEncryptedCrtP() {
        return encryptedCrt == null ? null : encryptedCrt[0];
    }

    public byte[] getEncryptedCrtQ() {
        return encryptedCrt == null ? null : encryptedCrt[1];
    }

    public byte[] getEncryptedCrtDP() {
        return encryptedCrt == null ? null : encryptedCrt[2];
    }

    public byte[] getEncryptedCrtDQ() {
        return encryptedCrt == null ? null : encryptedCrt[3];
    }

    public byte[] getEncryptedCrtU() {
        return encryptedCrt == null ? null : encryptedCrt[4];
    }

    public byte[] getEncryptedPrivateExponent() {
        return encryptedPrivateExponent;
    }

    public byte[] getIccPublicModulus() {
        return iccPublicModulus;
    }

    public byte[] getIccCert() {
        return iccCert;
    }

    public byte[] getIccPublicKeyRemainder() {
        return iccPublicKeyRemainder;
    }
}
