package cryptix.asn1.lang;

import cryptix.asn1.io.ASNReader;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for cryptix.asn1 (not served): an ASN.1 SEQUENCE and its components.
 */
public class Sequence extends ASNType {

    protected List components;

    public Sequence(String name, Tag tag) {
    }

    /** Reads the SEQUENCE header; the components are read after it from the same reader. */
    public void decode(ASNReader reader) throws IOException {
        reader.decodeStructure(this);
    }
}
