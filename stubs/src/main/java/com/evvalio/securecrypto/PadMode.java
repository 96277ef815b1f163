package com.evvalio.securecrypto;

/**
 * Stand-in for the host product's secure crypto constants: how data is padded before it is enciphered.
 * Lx_00: x leading length bytes (0, 1 or 2), then zero bytes up to a multiple of 8. NoPadding: the data as it is.
 */
public enum PadMode {
    NoPadding(-1), L0_00(0), L1_00(1), L2_00(2);

    private final int lengthBytes;

    PadMode(int lengthBytes) {
        this.lengthBytes = lengthBytes;
    }

    /** The data with its length prefix and padding. */
    public byte[] pad(byte[] data) {
        if (lengthBytes < 0) {
            return data;
        }
        byte[] padded = new byte[(lengthBytes + data.length + 7) / 8 * 8];
        for (int i = 0; i < lengthBytes; i++) {
            padded[i] = (byte) (data.length >> (8 * (lengthBytes - 1 - i)));
        }
        System.arraycopy(data, 0, padded, lengthBytes, data.length);
        return padded;
    }
}
