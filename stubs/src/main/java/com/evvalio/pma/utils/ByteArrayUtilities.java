package com.evvalio.pma.utils;

/**
 * Stand-in for the host product's PMA byte array utilities: hex to bytes, unsigned values, concatenation.
 */
public class ByteArrayUtilities {

    public static byte[] byteify_nospaces(String hex) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify_nospaces(hex);
    }

    public static byte[] byteify(String hex) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.byteify(hex);
    }

    public static String stringify_nospaces(byte[] bytes) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify_nospaces(bytes);
    }

    public static String stringify(byte[] bytes) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.stringify(bytes);
    }

    /** The data right-aligned in that many bytes, the pad byte on the left. */
    public static byte[] padLeft(byte[] data, int length, byte pad) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.padLeft(data, length, pad);
    }

    /** The value as that many big-endian bytes. */
    public static byte[] renderToBytes(int value, int length) {
        return padLeft(renderToBytes(value), length, (byte) 0);
    }

    public static byte[] renderToBytes(int value) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.renderToBytes(value);
    }

    /** The unsigned big-endian value of the bytes. */
    public static long evaluate(byte[] bytes) {
        return new java.math.BigInteger(1, bytes).longValue();
    }

    public static byte[] addByteArrays(byte[] first, byte[] second) {
        return com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities.addByteArrays(first, second);
    }
}
