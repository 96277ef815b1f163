package com.evvalio.pma.utils;

/**
 * Stand-in for the host product's unsigned byte: the value 0..255 of a byte.
 */
public class UnsignedByte {

    private final byte value;

    public UnsignedByte(byte value) {
        this.value = value;
    }

    public int intValue() {
        return value & 0xFF;
    }
}
