package com.evvalio.securecrypto;

import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;

/**
 * Stand-in for the host product's key factory: makes the authentic (public) key of an RSA key.
 */
public class SCIKeyFactory {

    private static final SCIKeyFactory instance = new SCIKeyFactory();

    public static SCIKeyFactory getInstance() {
        return instance;
    }

    /** The public key of an RSA public key, or of the pair an RSA private key belongs to. */
    public AuthenticKey createSCIAuthenticKey(SCIKey key) throws SecureCryptoException {
        return new AuthenticKey(AffinaSCI.rsaPublicKey(key));
    }
}
