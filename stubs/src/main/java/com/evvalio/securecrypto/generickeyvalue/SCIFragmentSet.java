package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's key fragment to be placed in an image: a key and the placement of one of its fragments.
 */
public class SCIFragmentSet {

    private final SCIKey key;
    private final SCIFragOffset fragOffset;

    /** @throws SCIKeyException if the key has no such fragment (WHOLE of a secret key, CRT parts of an RSA private key) */
    public SCIFragmentSet(SCIKey key, SCIFragOffset fragOffset) throws SCIKeyException {
        int needed = fragOffset.getType() == SCIFragmentType.WHOLE ? SCIKeyValue.SECRET : SCIKeyValue.PRIVATE;
        if (key.getKeyType() != needed) {
            throw new SCIKeyException("key " + key.getAlgorithm() + " has no fragment " + fragOffset.getType());
        }
        this.key = key;
        this.fragOffset = fragOffset;
    }

    public SCIKey getKey() {
        return key;
    }

    public SCIFragOffset getFragOffset() {
        return fragOffset;
    }
}
