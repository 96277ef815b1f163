package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's placement of a key fragment: where in an image which fragment goes.
 */
public class SCIFragOffset {

    private final int offset;
    private final SCIFragmentType type;

    public SCIFragOffset(int offset, SCIFragmentType type) {
        this.offset = offset;
        this.type = type;
    }

    public int getOffset() {
        return offset;
    }

    public SCIFragmentType getType() {
        return type;
    }
}
