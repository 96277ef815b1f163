package com.evvalio.standardinfrastructure.utilities;

/**
 * Stand-in for the host product's byte array utilities: hex and byte conversions. Hex is written in lower case.
 */
public class ByteArrayUtilities {

    private static final String HEX = "0123456789abcdef";

    /** The characters of the string as bytes (ASCII). */
    public static byte[] stringToByteArray(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Hex digits, two a byte, to bytes. */
    public static byte[] byteify_nospaces(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hex digits, two a byte, spaces between them allowed, to bytes; an odd count is taken with a leading 0. */
    public static byte[] byteify(String hex) {
        String digits = hex.replaceAll("\\s", "");
        return byteify_nospaces(digits.length() % 2 == 0 ? digits : "0" + digits);
    }

    /** Bytes to hex digits, two a byte ("null" for none, as tracing asks). */
    public static String stringify_nospaces(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return hex.toString();
    }

    /** Bytes to hex, a space between bytes. */
    public static String stringify(byte[] bytes) {
        return stringify_nospaces(bytes).replaceAll("(..)(?!$)", "$1 ");
    }

    /** The hex of the characters of the text (ASCII). */
    public static String convertStringToHex(String text) {
        return stringify_nospaces(stringToByteArray(text));
    }

    /** The text whose characters (ASCII) the hex gives. */
    public static String convertHexToString(String hex) {
        return new String(byteify_nospaces(hex), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** The BER length octets of a value of that many bytes, in hex: "05", "81c8", "82012c". */
    public static String getDERLength(int length) {
        String octets = Integer.toHexString(length);
        octets = (octets.length() % 2 == 0 ? "" : "0") + octets;
        return length < 128 ? octets : Integer.toHexString(0x80 + octets.length() / 2) + octets;
    }

    public static byte[] copyOfRange(byte[] bytes, int from, int to) {
        return java.util.Arrays.copyOfRange(bytes, from, to);
    }

    /** The value as big-endian bytes, as few as it needs (at least one). */
    public static byte[] renderToBytes(int value) {
        byte[] bytes = java.math.BigInteger.valueOf(value).toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    public static int convertHexStringToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /** The data right-aligned in that many bytes (at least its own length), the pad byte on the left. */
    public static byte[] padLeft(byte[] data, int length, byte pad) {
        byte[] padded = new byte[Math.max(length, data.length)];
        java.util.Arrays.fill(padded, 0, padded.length - data.length, pad);
        System.arraycopy(data, 0, padded, padded.length - data.length, data.length);
        return padded;
    }

    /** The two arrays one after the other. */
    public static byte[] addByteArrays(byte[] first, byte[] second) {
        byte[] sum = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, sum, first.length, second.length);
        return sum;
    }
}
