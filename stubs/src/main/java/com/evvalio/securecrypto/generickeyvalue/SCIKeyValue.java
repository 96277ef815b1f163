package com.evvalio.securecrypto.generickeyvalue;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

/**
 * Stand-in for the host product's key in generic key value form. The software HSM of the stand-in keeps the key value
 * in clear: the key bytes of a DES key, the X.509 encoding of an RSA public key, the PKCS#8 encoding of an RSA
 * private key.
 */
public class SCIKeyValue implements SCIKey, java.io.Serializable {

    public static final int SECRET = 0;
    public static final int PUBLIC = 1;
    public static final int PRIVATE = 2;

    private final byte[] mkIdentifier;
    private final String smType;
    private final SCIKeyUsage[] keyUsage;
    private final int component;
    private final int keyType;
    private final int keySize;
    private final int cryptoEngineVersion;
    private final byte[] smExtension;
    private final byte[] keyValue;

    public SCIKeyValue(byte[] mkIdentifier, String smType, SCIKeyUsage[] keyUsage, int component, int keyType,
                       int keySize, int smVersion, byte[] smExtension, byte[] keyValue) {
        this.mkIdentifier = mkIdentifier;
        this.smType = smType;
        this.keyUsage = keyUsage;
        this.component = component;
        this.keyType = keyType;
        this.keySize = keySize;
        this.cryptoEngineVersion = smVersion;
        this.smExtension = smExtension;
        this.keyValue = keyValue;
    }

    /** A copy of the key. */
    protected SCIKeyValue(SCIKeyValue key) {
        this(key.mkIdentifier, key.smType, key.keyUsage, key.component, key.keyType, key.keySize, key.cryptoEngineVersion,
                key.smExtension, key.keyValue);
    }

    public byte[] getMKIdentifier() {
        return mkIdentifier;
    }

    public String getSMType() {
        return smType;
    }

    public SCIKeyUsage[] getKeyUsage() {
        return keyUsage;
    }

    public int getComponent() {
        return component;
    }

    public int getCryptoEngineVersion() {
        return cryptoEngineVersion;
    }

    public byte[] getSMExtension() {
        return smExtension;
    }

    public int getKeySize() {
        return keySize;
    }

    public Algorithm getAlgorithm() {
        return keyUsage.length == 0 ? null : Algorithm.values()[keyUsage[0].getAlgorithm()];
    }

    public int getEncodingAlgorithm() {
        switch (getAlgorithm()) {
            case RSA_CRT: return 9;
            case RSA_MODEXP: return 10;
            case RSA_ALL: return 8;
            case DES1D: case DES1E: return 1;
            default: return 4;
        }
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getKeyValue() {
        return keyValue;
    }

    public String toString() {
        return getAlgorithm() + " key type " + keyType + ", " + keySize + " bits: "
                + ByteArrayUtilities.stringify_nospaces(keyValue).toUpperCase();
    }
}
