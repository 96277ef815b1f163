package cryptix.asn1.encoding;

import cryptix.asn1.io.ASNReader;
import cryptix.asn1.lang.ASNType;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Stand-in for cryptix.asn1 (not served): gives the reader of an encoding; DER only.
 */
public class Factory {

    public static ASNReader getDecoder(String encoding) {
        if (!encoding.equals("DER")) {
            throw new IllegalArgumentException("encoding not supported: " + encoding);
        }
        return new DerReader();
    }

    /** Reads DER tag, length and value octets. */
    private static class DerReader implements ASNReader {

        private InputStream in;

        public void open(InputStream in) {
            this.in = in;
        }

        public ASNReader decodeStructure(ASNType type) throws IOException {
            readLength(0x30);
            return this;
        }

        public BigInteger decodeInteger(ASNType type) throws IOException {
            byte[] value = in.readNBytes(readLength(0x02));
            return new BigInteger(value);
        }

        private int readLength(int expectedTag) throws IOException {
            int tag = in.read();
            if (tag != expectedTag) {
                throw new IOException("DER tag " + tag + " found, " + expectedTag + " expected");
            }
            int length = in.read();
            if (length > 0x80) {
                int octets = length & 0x7F;
                length = 0;
                for (int i = 0; i < octets; i++) {
                    length = (length << 8) | in.read();
                }
            }
            return length;
        }
    }
}
