package cryptix.asn1.lang;

import cryptix.asn1.io.ASNReader;

import java.io.IOException;

/**
 * Stand-in for cryptix.asn1 (not served): the common type of the ASN.1 values a reader decodes.
 */
public abstract class ASNType {

    public abstract void decode(ASNReader reader) throws IOException;
}
