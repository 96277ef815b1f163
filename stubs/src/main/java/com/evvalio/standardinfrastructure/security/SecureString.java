package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

/**
 * Stand-in for the host product's protected value holding a secure value such as a PIN block: the enciphered hex data, the transport key
 * that protects it, the offset and length of the sensitive part, and the clear companion data.
 */
public class SecureString implements java.io.Serializable {

    private final String encipheredData;
    private final SCIKey transportKey;
    private final int offset;
    private final int length;
    private final byte[] clearData;

    public SecureString(String encipheredData, SCIKey transportKey, int offset, int length, byte[] clearData) {
        this.encipheredData = encipheredData;
        this.transportKey = transportKey;
        this.offset = offset;
        this.length = length;
        this.clearData = clearData;
    }

    public SCIKey getTransportKey() {
        return transportKey;
    }

    public byte[] getClearData() {
        return clearData;
    }

    public String getEncryptedValue() {
        return encipheredData;
    }

    public String toString() {
        return "SecureString[" + encipheredData + " at " + offset + " length " + length + " under " + transportKey
                + ", clear " + (clearData == null ? null : ByteArrayUtilities.stringify_nospaces(clearData)) + "]";
    }
}
