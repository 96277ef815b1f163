/*
 * Encrypts one byte block with raw RSA under a public key: the constructor keeps the key's
 * exponent and modulus with the data, and doCipher computes data^exponent mod modulus, then
 * adjusts the result's length toward the input's.
 */
package com.evvalio.pmaextension.security;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RsaCipher {
    private static final Logger log = Logger.getLogger(RsaCipher.class);

    private final BigInteger exponent;
    private final BigInteger modulus;
    private final byte data[];

    public RsaCipher (byte[] data, RSAPublicKey rsaPublicKey) {
        exponent = rsaPublicKey.getPublicExponent();
        modulus = rsaPublicKey.getModulus();
        this.data = data;
        
    }
    
    public byte[] doCipher() throws GeneralSecurityException {
        log.trace("enter: doCipher()");

        // Signum 1 reads the bytes as unsigned big-endian, so a set top bit never makes the value
        // negative.
        BigInteger message = new BigInteger(1, data);
        // Values at or above the modulus cannot be recovered after reduction, so they are
        // rejected.
        if (message.compareTo(modulus) >= 0) {
            log.warn("RSA Crypto error: The data is greater than the modulus:");
            log.warn("data length = "+data.length);
            log.warn("modulus  = 0x"+modulus.toString(16));
            log.warn("exponent = 0x"+exponent.toString(16));
            throw new GeneralSecurityException ("RSA Crypto error: The data is greater than the modulus");
        }

        BigInteger cipher = message.modPow(exponent, modulus);
        byte[] cipherBytes = cipher.toByteArray();
        byte[] retVal;
        // toByteArray omits leading zero bytes; a 128-byte input whose result has 127 bytes is
        // left-padded with one zero.
        if (cipherBytes.length < data.length) {
            retVal = new byte[data.length];
            Arrays.fill(retVal, (byte) 0x00);
            System.arraycopy(cipherBytes, 0, retVal, data.length-cipherBytes.length, cipherBytes.length);
        } else if (cipherBytes.length > data.length && cipherBytes[0] == 0) {
            retVal = Arrays.copyOfRange(cipherBytes, 1, cipherBytes.length); // drop the sign byte
        } else {
            retVal = cipherBytes;
        }
        
        log.trace("exit: doCipher()");
        return retVal;
    }
}
