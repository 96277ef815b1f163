package com.evvalio.standardinfrastructure.security;

import com.evvalio.securecrypto.Algorithm;
import com.evvalio.securecrypto.CardScheme;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.DerivationOption;
import com.evvalio.securecrypto.EmvCertificateType;
import com.evvalio.securecrypto.EmvDdaData;
import com.evvalio.securecrypto.EncDec;
import com.evvalio.securecrypto.KeyKcv;
import com.evvalio.securecrypto.KeyUsage;
import com.evvalio.securecrypto.MultosVerifyAlgorithm;
import com.evvalio.securecrypto.OutputEncMode;
import com.evvalio.securecrypto.PINBlockFormat;
import com.evvalio.securecrypto.PadMode;
import com.evvalio.securecrypto.RsaKeyType;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.SecureCryptoModuleException;
import com.evvalio.securecrypto.Usage;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffset;
import com.evvalio.securecrypto.generickeyvalue.SCIFragOffsetData;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSet;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentSetArray;
import com.evvalio.securecrypto.generickeyvalue.SCIFragmentType;
import com.evvalio.securecrypto.generickeyvalue.SCIHashAlgorithm;
import com.evvalio.securecrypto.generickeyvalue.SCIHashParams;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyPair;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyUsage;
import com.evvalio.securecrypto.generickeyvalue.SCIKeyValue;
import com.evvalio.standardinfrastructure.utilities.ByteArrayUtilities;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the host product's secure crypto engine (HSM): a software HSM on JCE. Keys are SCIKeyValue objects
 * whose value is the clear key; every result is computed from the inputs (DES/3DES, RSA, SHA-1).
 */
public class AffinaSCI {

    private static final SecureRandom random = new SecureRandom();

    /** Random DES keys with odd parity; the size comes from the key size in bits. */
    public SCIKey generateKey(KeyUsage[] usages, int keySizeBits) throws SecureCryptoException {
        byte[] key = new byte[keySizeBits / 8];
        random.nextBytes(key);
        return secretKey(parity(key), usages[0].getAlgorithm());
    }

    /** An RSA key pair of that size, with that public exponent (empty: 65537). */
    public SCIKeyPair generateKey(KeyUsage usage, int keySizeBits, byte[] publicExponent) throws SecureCryptoException {
        if (usage == null) {
            throw new SecureCryptoException("no key usage for the RSA key");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(new RSAKeyGenParameterSpec(keySizeBits,
                    publicExponent.length == 0 ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, publicExponent)), random);
            KeyPair pair = generator.generateKeyPair();
            SCIKeyUsage[] usages = {new SCIKeyUsage(usage.getAlgorithm().toInt(), usage.getUsage().ordinal())};
            return new SCIKeyPair(
                    new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.PUBLIC, keySizeBits, 1, null, pair.getPublic().getEncoded()),
                    new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.PRIVATE, keySizeBits, 1, null, pair.getPrivate().getEncoded()));
        } catch (GeneralSecurityException e) {
            throw new SecureCryptoModuleException("RSA key generation: " + e);
        }
    }

    public byte[] cipherImage(byte[] data, EncDec encDec, SCIKey key, CipherMode mode, byte[] iv) throws SecureCryptoException {
        return des(secret(key), encDec == EncDec.encrypt, mode, iv, data);
    }

    /** DES ECB with a secret key, raw RSA with an RSA key. */
    public byte[] cipherImage(byte[] data, EncDec encDec, SCIKey key) throws SecureCryptoException {
        if (key.getKeyType() == SCIKeyValue.PUBLIC) {
            RSAPublicKey rsa = rsaPublicKey(key);
            return rsa(data, rsa.getPublicExponent(), rsa.getModulus());
        }
        if (key.getKeyType() == SCIKeyValue.PRIVATE) {
            RSAPrivateCrtKey rsa = rsaPrivateKey(key);
            return rsa(data, rsa.getPrivateExponent(), rsa.getModulus());
        }
        return des(secret(key), encDec == EncDec.encrypt, CipherMode.ECB, null, data);
    }

    /** Places each key fragment in clear at its offset in the image, then enciphers the image (zero-padded to 8). */
    public byte[] buildEncipher(byte[] image, SCIKey encipherKey, CipherMode mode, byte[] iv, SCIFragmentSetArray fragments)
            throws SecureCryptoException {
        return des(secret(encipherKey), true, mode, iv, withFragments(Arrays.copyOf(image, (image.length + 7) / 8 * 8), fragments));
    }

    public byte[] generateRandom(int length) throws SecureCryptoException {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    /** The derivation data enciphered under the master key, with odd parity, is the new key. */
    public SCIKey generateDerivedKey(byte[] derivationData, SCIKey masterKey, CipherMode mode, byte[] iv)
            throws SecureCryptoException {
        byte[] key = parity(des(secret(masterKey), true, mode, iv, derivationData));
        return secretKey(key, key.length == 8 ? Algorithm.DES1D : key.length == 16 ? Algorithm.DES2EDE : Algorithm.DES3EDE);
    }

    /** The leftmost 3 bytes of a zero block enciphered under the key. */
    public byte[] calculateKeyCheckValue(SCIKey key) throws SecureCryptoException {
        return kcv(secret(key));
    }

    public byte[] translatePin(SCIKey zpkFrom, SCIKey zpkTo, PINBlockFormat formatFrom, PINBlockFormat formatTo,
                               String accountNumber, byte[] pinBlock) throws SecureCryptoException {
        String account = account(accountNumber);
        String pin = decodePin(des(secret(zpkFrom), false, CipherMode.ECB, null, pinBlock), formatFrom, account);
        return des(secret(zpkTo), true, CipherMode.ECB, null, encodePin(pin, formatTo, account));
    }

    /** A PIN block re-formatted under the same ZPK; the account is the 12-digit account number. */
    public byte[] translatePINFormat(SCIKey zpk, byte[] pinBlock, PINBlockFormat formatIn, String account,
                                     PINBlockFormat formatOut, OutputEncMode outputEncMode) throws SecureCryptoException {
        String pin = decodePin(des(secret(zpk), false, CipherMode.ECB, null, pinBlock), formatIn, account);
        return des(secret(zpk), true, CipherMode.ECB, null, encodePin(pin, formatOut, account));
    }

    /** Data deciphered under one key and enciphered under another. */
    public byte[] reEncipherData(SCIKey keyIn, SCIKey keyOut, CipherMode modeIn, CipherMode modeOut, byte[] ivIn,
                                 byte[] ivOut, byte[] data) throws SecureCryptoException {
        return des(secret(keyOut), true, modeOut, ivOut, des(secret(keyIn), false, modeIn, ivIn, data));
    }

    /** SDA with the data authentication code taken from the key derived (option A) from the DAC master key. */
    public byte[] generateSdaSignature(SCIKey dacMasterKey, String pan, byte psn, byte[] staticAuthenticationData,
                                       SCIKey signingKey) throws SecureCryptoException {
        byte[] dacKey = des(secret(dacMasterKey), true, CipherMode.ECB, null, optionY(pan, psn, DerivationOption.A));
        return generateSdaSignature(Arrays.copyOf(dacKey, 2), staticAuthenticationData, signingKey);
    }

    /** Signed Static Application Data (EMV Book 2 Table 7), signed with the issuer private key. */
    public byte[] generateSdaSignature(byte[] dataAuthenticationCode, byte[] staticAuthenticationData, SCIKey signingKey)
            throws SecureCryptoException {
        RSAPrivateCrtKey issuer = rsaPrivateKey(signingKey);
        byte[] body = concat(new byte[] {0x03, 0x01}, dataAuthenticationCode,
                filled(length(issuer.getModulus()) - 26, (byte) 0xBB));
        return rsa(concat(new byte[] {0x6A}, body, sha1(body, staticAuthenticationData), new byte[] {(byte) 0xBC}),
                issuer.getPrivateExponent(), issuer.getModulus());
    }

    /**
     * Makes an ICC RSA key, its public key certificate (EMV Book 2 Table 14, format 04, signed with the issuer key;
     * the static data is hashed for a card certificate only), and its private parts enciphered under the KEK.
     */
    public EmvDdaData generateEmvDdaData(RsaKeyType rsaKeyType, Integer keyLength, byte[] publicExponent, SCIKey kek,
                                         PadMode padMode, CipherMode cipherMode, byte[] iv, EmvCertificateType certificateType,
                                         CardScheme cardScheme, String pan, byte[] certificateExpirationDate,
                                         byte[] certificateSerialNumber, byte[] staticAuthenticationData, SCIKey issuerPrivateKey)
            throws SecureCryptoException {
        RSAPrivateCrtKey icc = rsaPrivateKey(generateKey(new KeyUsage(Algorithm.RSA_CRT, Usage.BDK), keyLength, publicExponent)
                .getProtectedKey());
        RSAPrivateCrtKey issuer = rsaPrivateKey(issuerPrivateKey);
        byte[] modulus = unsigned(icc.getModulus(), length(icc.getModulus()));
        byte[] exponent = icc.getPublicExponent().toByteArray();
        int leftmost = length(issuer.getModulus()) - 42;
        byte[] remainder = modulus.length > leftmost ? Arrays.copyOfRange(modulus, leftmost, modulus.length) : new byte[0];
        byte[] leftDigits = filled(leftmost, (byte) 0xBB);
        System.arraycopy(modulus, 0, leftDigits, 0, Math.min(leftmost, modulus.length));
        byte[] body = concat(new byte[] {0x04}, ByteArrayUtilities.byteify_nospaces((pan + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20)),
                certificateExpirationDate, certificateSerialNumber, new byte[] {0x01, 0x01, (byte) modulus.length,
                        (byte) exponent.length}, leftDigits);
        byte[] hash = sha1(body, remainder, exponent,
                certificateType == EmvCertificateType.CardCertificate ? staticAuthenticationData : new byte[0]);
        byte[] certificate = rsa(concat(new byte[] {0x6A}, body, hash, new byte[] {(byte) 0xBC}),
                issuer.getPrivateExponent(), issuer.getModulus());
        byte[] clearKek = secret(kek);
        CipherMode mode = cipherMode == null ? CipherMode.ECB : cipherMode;
        int half = (modulus.length + 1) / 2;
        if (rsaKeyType == RsaKeyType.CRT) {
            BigInteger[] parts = {icc.getPrimeP(), icc.getPrimeQ(), icc.getPrimeExponentP(), icc.getPrimeExponentQ(), icc.getCrtCoefficient()};
            byte[][] encrypted = new byte[5][];
            for (int i = 0; i < 5; i++) {
                encrypted[i] = des(clearKek, true, mode, iv, padMode.pad(unsigned(parts[i], half)));
            }
            return new EmvDdaData(encrypted, null, modulus, certificate, remainder);
        }
        byte[] privateExponent = des(clearKek, true, mode, iv, padMode.pad(unsigned(icc.getPrivateExponent(), modulus.length)));
        return new EmvDdaData(null, privateExponent, modulus, certificate, remainder);
    }

    /** The ICC master key derived from the issuer master key (EMV Book 2 Annex A1.4), under the KEK, with its KCV. */
    public KeyKcv deriveEmvCardKey(SCIKey masterKey, DerivationOption option, String pan, byte psn, SCIKey kek)
            throws SecureCryptoException {
        byte[] cardKey = parity(des(secret(masterKey), true, CipherMode.ECB, null, optionY(pan, psn, option)));
        return new KeyKcv(des(secret(kek), true, CipherMode.ECB, null, cardKey), kcv(cardKey));
    }

    /** The key enciphered (ECB) under the key enciphering key. */
    public byte[] wrapKey(SCIKey keyEncipheringKey, SCIKey keyToWrap) throws SecureCryptoException {
        return des(secret(keyEncipheringKey), true, CipherMode.ECB, null, secret(keyToWrap));
    }

    /** The hash of the data with the key fragments placed in clear. */
    public byte[] buildHash(byte[] data, SCIFragmentSetArray fragments, SCIHashParams params) throws SecureCryptoException {
        return buildHash(withFragments(data.clone(), fragments), params);
    }

    /**
     * The MULTOS checksum (here the SHA-1 of the data), or a keyed hash: ISO 9797-1 MAC algorithm 3 (single DES chain,
     * 3DES last block), zero IV, no padding.
     */
    public byte[] buildHash(byte[] data, SCIHashParams params) throws SecureCryptoException {
        SCIHashAlgorithm algorithm = params.getAlgorithm();
        if (algorithm != null && algorithm.getAlgorithm() == SCIHashAlgorithm.MULTOS4_CHECKSUM) {
            return Arrays.copyOf(sha1(data), algorithm.getLength());
        }
        if (algorithm != null && algorithm.getAlgorithm() == SCIHashAlgorithm.MULTOS_AHASH) {
            return aHash(data, rsaPublicKey(params.getKey()).getModulus());
        }
        if (algorithm == null || algorithm.getAlgorithm() != SCIHashAlgorithm.ISO9797_MAC3) {
            throw new SecureCryptoException("hash algorithm not supported");
        }
        byte[] key = secret(params.getKey());
        byte[] left = Arrays.copyOf(key, 8);
        byte[] mac = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                mac[j] ^= data[i + j];
            }
            mac = des(left, true, CipherMode.ECB, null, mac);
        }
        mac = des(left, true, CipherMode.ECB, null, des(Arrays.copyOfRange(key, 8, 16), false, CipherMode.ECB, null, mac));
        return Arrays.copyOf(mac, algorithm.getLength());
    }

    /**
     * The key transformation unit for a card: the card's transport public key is recovered from its MCD certificate
     * with the TKCK public key and verified (the stand-in's certificate: 6A, the card's modulus, the A-HASH of the
     * modulus, BC, signed raw with the TKCK private key; the card's public exponent is 3); the keys are placed in
     * clear in the pseudo KTU at their offsets, and the KTU is enciphered with the card's key (raw RSA).
     */
    public byte[] createRealMultosKTU(byte[] pseudoKTU, SCIFragmentSetArray keys, SCIKey tkckPublicKey, byte[] cardCertificate,
                                      MultosVerifyAlgorithm algorithm, SCIKey hashModulus) throws SecureCryptoException {
        RSAPublicKey tkck = rsaPublicKey(tkckPublicKey);
        byte[] recovered = rsa(cardCertificate, tkck.getPublicExponent(), tkck.getModulus());
        byte[] cardModulus = Arrays.copyOfRange(recovered, 1, recovered.length - 17);
        if (recovered[0] != 0x6A || recovered[recovered.length - 1] != (byte) 0xBC || !Arrays.equals(
                aHash(cardModulus, rsaPublicKey(hashModulus).getModulus()), Arrays.copyOfRange(recovered, recovered.length - 17, recovered.length - 1))) {
            throw new SecureCryptoException("MCD certificate does not verify with the TKCK public key");
        }
        byte[] ktu = withFragments(pseudoKTU.clone(), keys);
        return rsa(ktu, BigInteger.valueOf(3), new BigInteger(1, cardModulus));
    }

    /** The raw RSA private key operation on data of the modulus length (no hash, no padding). */
    public byte[] signMessage(byte[] data, SCIHashParams params, PadMode padMode, SCIKey key) throws SecureCryptoException {
        if (params != SCIHashParams.NO_HASH || padMode != PadMode.NoPadding) {
            throw new SecureCryptoException("only raw signatures are supported");
        }
        RSAPrivateCrtKey rsa = rsaPrivateKey(key);
        return rsa(data, rsa.getPrivateExponent(), rsa.getModulus());
    }

    /** Visa PVV: the 4 PVV digits (2 bytes) from the PIN recovered under the ZPK, the 12-digit account and the PVKI. */
    public byte[] generatePVV(SCIKey zpk, SCIKey pvk, byte[] pinBlock, PINBlockFormat format, String account, Integer pvki)
            throws SecureCryptoException {
        String pin = decodePin(des(secret(zpk), false, CipherMode.ECB, null, pinBlock), format, account);
        String tsp = account.substring(1) + pvki + pin.substring(0, 4);
        String hex = ByteArrayUtilities.stringify_nospaces(des(secret(pvk), true, CipherMode.ECB, null,
                ByteArrayUtilities.byteify_nospaces(tsp)));
        return ByteArrayUtilities.byteify_nospaces(decimalise(hex).substring(0, 4));
    }

    // ----- key material -----

    /** The RSA public key of an RSA public key, or of the pair an RSA private key belongs to. */
    public static RSAPublicKey rsaPublicKey(SCIKey key) throws SecureCryptoException {
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            if (key.getKeyType() == SCIKeyValue.PRIVATE) {
                RSAPrivateCrtKey privateKey = rsaPrivateKey(key);
                return (RSAPublicKey) factory.generatePublic(
                        new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
            }
            return (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(value(key, SCIKeyValue.PUBLIC)));
        } catch (GeneralSecurityException e) {
            throw new SecureCryptoModuleException("RSA public key: " + e);
        }
    }

    private static RSAPrivateCrtKey rsaPrivateKey(SCIKey key) throws SecureCryptoException {
        try {
            return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(value(key, SCIKeyValue.PRIVATE)));
        } catch (GeneralSecurityException e) {
            throw new SecureCryptoModuleException("RSA private key: " + e);
        }
    }

    private static byte[] secret(SCIKey key) throws SecureCryptoException {
        return value(key, SCIKeyValue.SECRET);
    }

    private static byte[] value(SCIKey key, int keyType) throws SecureCryptoException {
        if (key == null || key.getKeyType() != keyType || !(key instanceof SCIKeyValue)) {
            throw new SecureCryptoException("a key of type " + keyType + " is needed, not " + key);
        }
        return ((SCIKeyValue) key).getKeyValue();
    }

    private static SCIKey secretKey(byte[] key, Algorithm algorithm) {
        SCIKeyUsage[] usages = {new SCIKeyUsage(algorithm.toInt(), 0)};
        return new SCIKeyValue(null, "SOFT", usages, 0, SCIKeyValue.SECRET, key.length * 8, 1, null, key);
    }

    /** The image with each fragment's clear material written at its offset. */
    private static byte[] withFragments(byte[] image, SCIFragmentSetArray fragments) throws SecureCryptoException {
        if (fragments == null) {
            return image; // nothing to place
        }
        for (SCIFragmentSet fragment : fragments.getFragmentSets()) {
            byte[] material = fragment(fragment.getKey(), fragment.getFragOffset());
            System.arraycopy(material, 0, image, fragment.getFragOffset().getOffset(), material.length);
        }
        return image;
    }

    private static byte[] fragment(SCIKey key, SCIFragOffset place) throws SecureCryptoException {
        if (place instanceof SCIFragOffsetData) {
            SCIFragOffsetData data = (SCIFragOffsetData) place;
            byte[] item = des(secret(key), false, CipherMode.ECB, null, data.getEncData());
            if (data.getClearData() == null) {
                return Arrays.copyOf(item, data.getLength());
            }
            byte[] clear = data.getClearData().clone();
            System.arraycopy(item, 0, clear, data.getItemStart(), data.getLength());
            return clear;
        }
        SCIFragmentType type = place.getType();
        if (type == SCIFragmentType.WHOLE) {
            return secret(key);
        }
        RSAPrivateCrtKey rsa = rsaPrivateKey(key);
        int half = (length(rsa.getModulus()) + 1) / 2;
        switch (type) {
            case N: return unsigned(rsa.getModulus(), length(rsa.getModulus()));
            case D: return unsigned(rsa.getPrivateExponent(), length(rsa.getModulus()));
            case P: return unsigned(rsa.getPrimeP(), half);
            case Q: return unsigned(rsa.getPrimeQ(), half);
            case DP: return unsigned(rsa.getPrimeExponentP(), half);
            case DQ: return unsigned(rsa.getPrimeExponentQ(), half);
            default: return unsigned(rsa.getCrtCoefficient(), half);
        }
    }

    // ----- computations -----

    /** Single DES with an 8-byte key, 3DES (EDE) with a 16- or 24-byte key; the data must be whole blocks. */
    private static byte[] des(byte[] key, boolean encrypt, CipherMode mode, byte[] iv, byte[] data) throws SecureCryptoException {
        if (data.length % 8 != 0) {
            throw new SecureCryptoException("data of " + data.length + " bytes is not a multiple of the DES block");
        }
        try {
            boolean single = key.length == 8;
            byte[] jceKey = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
            Cipher cipher = Cipher.getInstance((single ? "DES/" : "DESede/") + mode + "/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(jceKey, single ? "DES" : "DESede");
            int op = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (mode == CipherMode.CBC) {
                cipher.init(op, spec, new IvParameterSpec(iv == null ? new byte[8] : iv));
            } else {
                cipher.init(op, spec);
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SecureCryptoModuleException("DES: " + e);
        }
    }

    private static byte[] kcv(byte[] key) throws SecureCryptoException {
        return Arrays.copyOf(des(key, true, CipherMode.ECB, null, new byte[8]), 3);
    }

    private static byte[] rsa(byte[] data, BigInteger exponent, BigInteger modulus) {
        return unsigned(new BigInteger(1, data).modPow(exponent, modulus), length(modulus));
    }

    private static byte[] parity(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) % 2 == 0 ? 1 : 0));
        }
        return key;
    }

    /** Y and Y xor FF..FF, Y from the PAN and PAN sequence number as EMV option A or B takes it. */
    private static byte[] optionY(String pan, byte psn, DerivationOption option) throws SecureCryptoException {
        String digits = pan.replaceAll("[fF]", "") + String.format("%02x", psn & 0xFF);
        String y;
        if (option == DerivationOption.B && digits.length() > 18) {
            byte[] hash = sha1(ByteArrayUtilities.byteify_nospaces(digits.length() % 2 == 0 ? digits : "0" + digits));
            y = decimalise(ByteArrayUtilities.stringify_nospaces(hash)).substring(0, 16);
        } else {
            y = ("0000000000000000" + digits).substring(digits.length());
        }
        byte[] block = ByteArrayUtilities.byteify_nospaces(y);
        byte[] inverse = new byte[8];
        for (int i = 0; i < 8; i++) {
            inverse[i] = (byte) ~block[i];
        }
        return concat(block, inverse);
    }

    /**
     * The stand-in's MULTOS asymmetric hash: the data in 16-byte blocks (the last zero-padded), h = (h + block)^2
     * mod the hash modulus from h = 0; the result is the last 16 bytes of h with its top bit cleared.
     */
    static byte[] aHash(byte[] data, BigInteger hashModulus) {
        BigInteger h = BigInteger.ZERO;
        for (int i = 0; i < data.length; i += 16) {
            h = h.add(new BigInteger(1, Arrays.copyOfRange(data, i, i + 16))).modPow(BigInteger.TWO, hashModulus);
        }
        byte[] value = unsigned(h, length(hashModulus));
        byte[] hash = Arrays.copyOfRange(value, value.length - 16, value.length);
        hash[0] &= 0x7F;
        return hash;
    }

    /** The decimal digits of the hex in order, then its A-F digits less ten. */
    private static String decimalise(String hex) {
        StringBuilder digits = new StringBuilder();
        StringBuilder letters = new StringBuilder();
        for (char c : hex.toLowerCase().toCharArray()) {
            if (c <= '9') {
                digits.append(c);
            } else {
                letters.append(c - 'a');
            }
        }
        return digits.append(letters).toString();
    }

    /** The 12-digit account number: as given, or the rightmost 12 digits of the PAN without its check digit. */
    private static String account(String pan) {
        String digits = pan.replaceAll("[fF]", "");
        return digits.length() == 12 ? digits : digits.substring(digits.length() - 13, digits.length() - 1);
    }

    /** ISO 9564 format 0 (PIN field xor 0000 and the account) or format 1 (PIN field with random fill). */
    private static byte[] encodePin(String pin, PINBlockFormat format, String account) {
        StringBuilder field = new StringBuilder(format == PINBlockFormat.FORMAT_0 ? "0" : "1")
                .append(Integer.toHexString(pin.length())).append(pin);
        while (field.length() < 16) {
            field.append(format == PINBlockFormat.FORMAT_0 ? 'f' : Character.forDigit(random.nextInt(10), 10));
        }
        byte[] block = ByteArrayUtilities.byteify_nospaces(field.toString());
        return format == PINBlockFormat.FORMAT_0 ? xor(block, ByteArrayUtilities.byteify_nospaces("0000" + account)) : block;
    }

    private static String decodePin(byte[] block, PINBlockFormat format, String account) throws SecureCryptoException {
        byte[] field = format == PINBlockFormat.FORMAT_0 ? xor(block, ByteArrayUtilities.byteify_nospaces("0000" + account)) : block;
        String hex = ByteArrayUtilities.stringify_nospaces(field);
        int length = Character.digit(hex.charAt(1), 16);
        if (hex.charAt(0) != (format == PINBlockFormat.FORMAT_0 ? '0' : '1') || length < 4 || length > 12
                || !hex.substring(2, 2 + length).matches("[0-9]*")) {
            throw new SecureCryptoException("PIN block is not a valid " + format + " block");
        }
        return hex.substring(2, 2 + length);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    private static byte[] sha1(byte[]... parts) throws SecureCryptoException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(concat(parts));
        } catch (GeneralSecurityException e) {
            throw new SecureCryptoModuleException("SHA-1: " + e);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    private static byte[] filled(int length, byte value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, value);
        return bytes;
    }

    private static int length(BigInteger modulus) {
        return (modulus.bitLength() + 7) / 8;
    }

    /** The value as unsigned big-endian bytes, left-padded with zeros to the length. */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        int skip = bytes.length > length ? bytes.length - length : 0;
        byte[] result = new byte[length];
        System.arraycopy(bytes, skip, result, length - (bytes.length - skip), bytes.length - skip);
        return result;
    }
}
