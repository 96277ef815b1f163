package com.evvalio.securecrypto.generickeyvalue;

/**
 * Stand-in for the host product's placement of an enciphered data item: the item enciphered under the fragment's key,
 * placed in clear at the offset; with clear data, the deciphered item goes into it at the item start.
 */
public class SCIFragOffsetData extends SCIFragOffset {

    private final byte[] encData;
    private final byte[] clearData;
    private final int itemStart;
    private final int length;

    public SCIFragOffsetData(int offset, byte[] encData, byte[] clearData, int itemStart, int length) {
        super(offset, SCIFragmentType.WHOLE);
        this.encData = encData;
        this.clearData = clearData;
        this.itemStart = itemStart;
        this.length = length;
    }

    public byte[] getEncData() {
        return encData;
    }

    public byte[] getClearData() {
        return clearData;
    }

    public int getItemStart() {
        return itemStart;
    }

    public int getLength() {
        return length;
    }
}
