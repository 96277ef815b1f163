package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: how data is padded before it is enciphered.
 * Lx_00: x leading length bytes (0, 1 or 2), then zero bytes up to a multiple of 8. Lx_80: the same, with 80 then
 * zero bytes (ISO 9797-1 padding method 2). NoPadding: the data as it is.
 */
public enum PadMode {
    NoPadding(-1, false), L0_00(0, false), L1_00(1, false), L2_00(2, false), L0_80(0, true), L1_80(1, true), L2_80(2, true);

    private final int lengthBytes;
    private final boolean mark80;

    PadMode(int lengthBytes, boolean mark80) {
        this.lengthBytes = lengthBytes;
        this.mark80 = mark80;
    }

    /** The data with its length prefix and padding. */
    public byte[] pad(byte[] data) {
        if (lengthBytes < 0) {
            return data;
        }
        int length = lengthBytes + data.length + (mark80 ? 1 : 0);
        byte[] padded = new byte[(length + 7) / 8 * 8];
        for (int i = 0; i < lengthBytes; i++) {
            padded[i] = (byte) (data.length >> (8 * (lengthBytes - 1 - i)));
        }
        System.arraycopy(data, 0, padded, lengthBytes, data.length);
        if (mark80) {
            padded[lengthBytes + data.length] = (byte) 0x80;
        }
        return padded;
    }
}
