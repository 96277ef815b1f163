package cryptix.asn1.lang;

/**
 * Stand-in for cryptix.asn1 (not served): an ASN.1 tag number (16 is the universal SEQUENCE).
 */
public class Tag {

    private final int value;

    public Tag(int value) {
        this.value = value;
    }
}
