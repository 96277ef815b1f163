package cryptix.asn1.lang;

import cryptix.asn1.io.ASNReader;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Stand-in for cryptix.asn1 (not served): an ASN.1 INTEGER.
 */
public class ASNInteger extends ASNType {

    private BigInteger value;

    public void decode(ASNReader reader) throws IOException {
        value = reader.decodeInteger(this);
    }
}
