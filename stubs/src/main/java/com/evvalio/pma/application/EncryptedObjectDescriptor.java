package com.evvalio.pma.application;

import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;

/**
 * Stand-in for the host product's descriptor of a key to be placed enciphered in an image: the algorithm id
 * (1 DES, 2 double/triple DES, 3-9 RSA modulus, exponent, DP, DQ, P, Q, U), its offset and length, and the key.
 */
public class EncryptedObjectDescriptor implements java.io.Serializable {

    private final int algId;
    private final int offset;
    private final int length;
    private SCIKey encryptedObject;

    public EncryptedObjectDescriptor(int algId, int offset, int length) {
        this.algId = algId;
        this.offset = offset;
        this.length = length;
    }

    public void setEncryptedObject(SCIKey encryptedObject) {
        this.encryptedObject = encryptedObject;
    }

    public SCIKey getEncryptedObject() {
        return encryptedObject;
    }

    public int getAlgId() {
        return algId;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    /** The key part this places, as SCIFragmentType's order: the whole DES key, or an RSA component. */
    public int getSCEFragmentType() {
        SCIFragmentType[] parts = {SCIFragmentType.WHOLE, SCIFragmentType.WHOLE, SCIFragmentType.N, SCIFragmentType.D,
            SCIFragmentType.DP, SCIFragmentType.DQ, SCIFragmentType.P, SCIFragmentType.Q, SCIFragmentType.U};
        return parts[algId - 1].ordinal();
    }

    public String toString() {
        return "EncryptedObjectDescriptor[alg " + algId + ", offset " + offset + ", length " + length + ", " + encryptedObject + "]";
    }
}
