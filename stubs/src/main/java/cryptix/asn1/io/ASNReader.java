package cryptix.asn1.io;

import cryptix.asn1.lang.ASNType;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

/**
 * Stand-in for cryptix.asn1 (not served): reads ASN.1 values from a stream.
 */
public interface ASNReader {

    void open(InputStream in);

    /** Reads a SEQUENCE header; returns the reader its contents are read from. */
    ASNReader decodeStructure(ASNType type) throws IOException;

    BigInteger decodeInteger(ASNType type) throws IOException;
}
