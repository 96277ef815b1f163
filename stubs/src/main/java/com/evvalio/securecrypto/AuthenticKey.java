package com.evvalio.securecrypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * Stand-in for the host product's authentic (public) key: gives the RSA public key in DER form.
 */
public class AuthenticKey {

    private final RSAPublicKey publicKey;

    AuthenticKey(RSAPublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** The DER RSAPublicKey: SEQUENCE { INTEGER modulus, INTEGER publicExponent }. */
    public byte[] extractPublicKey() {
        ByteArrayOutputStream integers = new ByteArrayOutputStream();
        integers.writeBytes(der(0x02, publicKey.getModulus().toByteArray()));
        integers.writeBytes(der(0x02, publicKey.getPublicExponent().toByteArray()));
        return der(0x30, integers.toByteArray());
    }

    private static byte[] der(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (value.length >= 128) {
            byte[] length = BigInteger.valueOf(value.length).toByteArray();
            int skip = length[0] == 0 ? 1 : 0;
            out.write(0x80 | (length.length - skip));
            out.write(length, skip, length.length - skip);
        } else {
            out.write(value.length);
        }
        out.writeBytes(value);
        return out.toByteArray();
    }
}
