package com.evvalio.pma.application;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;

/**
 * Stand-in for the host product's MULTOS encrypted area descriptor: the algorithm (1 single DES, 2 triple DES),
 * offset and length of an area of the data block, and the DES key it is enciphered under.
 */
public class EAD implements java.io.Serializable {

    private final int algId;
    private final int offset;
    private final int length;
    private SCIKey desKey;

    public EAD(int algId, int offset, int length) {
        this.algId = algId;
        this.offset = offset;
        this.length = length;
    }

    public void setDesKey(SCIKey desKey) {
        this.desKey = desKey;
    }

    public SCIKey getDesKey() {
        return desKey;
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

    public String toString() {
        return "EAD[alg " + algId + ", offset " + offset + ", length " + length + ", " + desKey + "]";
    }
}
